/*
 * Turns a raw MIDI byte stream, possibly split across calls, into listener calls for notes,
 * controllers, program changes, pitch bend and the start, continue and stop bytes. Running status,
 * a pending first data byte and an open system exclusive block are kept in fields, so one instance
 * must see one source's bytes in order.
 */
package com.bratetra.studiopro;

/** Extrai notas e controles MIDI de blocos de bytes sem perder running status. */
final class MidiMessages {
    interface Listener {
        void note(int channel, int note, int velocity);
        void transport(int status);
        void program(int channel, int program);
        void control(int channel, int number, int value);
        void bend(int channel, int value);
    }
    private final Listener listener;
    private int running;
    private int first = -1;
    private boolean exclusive;

    MidiMessages(Listener listener) {
        this.listener = listener;
    }

    void read(byte[] data, int offset, int count) {
        for (int index = offset; index < offset + count; index++) {
            int value = data[index] & 255;
            if (value >= 0xf8) {              // Tempo real: não altera o running status.
                if (value == 0xfa || value == 0xfb || value == 0xfc) listener.transport(value);
                continue;
            }
            // System exclusive data is skipped up to 0xf7, and running status is cleared.
            if (value == 0xf0) { exclusive = true; running = 0; first = -1; continue; }
            if (value == 0xf7) { exclusive = false; continue; }
            if (exclusive) continue;
            if (value >= 0x80) {
                first = -1;
                // System common statuses 0xf1 to 0xf6 clear running status, so data bytes are
                // ignored until the next channel status.
                running = value < 0xf0 ? value : 0;
                continue;
            }
            if (running == 0) continue;
            int type = running & 0xf0;
            int channel = running & 0x0f;
            // Program change uses one data byte and channel pressure's byte is ignored; other
            // types wait for a second byte.
            if (type == 0xc0) listener.program(channel, value);
            else if (type == 0xd0) continue;
            else if (first < 0) first = value;
            else {
                int note = first;
                first = -1;
                // Note off reports velocity 0. Bend joins LSB then MSB: bytes 0x00 and 0x40 give
                // 0x40 << 7 = 8192.
                if (type == 0x80 || type == 0x90) listener.note(channel, note, type == 0x80 ? 0 : value);
                else if (type == 0xb0) listener.control(channel, note, value);
                else if (type == 0xe0) listener.bend(channel, (value << 7) | note);
            }
        }
    }
}
