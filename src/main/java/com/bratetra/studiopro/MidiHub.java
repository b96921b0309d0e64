/*
 * Connects one MIDI source at a time, either a byte-stream device picked from a list or a
 * Bluetooth LE device found by a timed scan, and feeds its bytes through a MidiMessages parser to
 * the listener. Dialog clicks, open callbacks, device-removal callbacks, scan results and received
 * bytes are all handled on the main looper through the handler main. Every disconnect bumps the
 * generation counter. Each asynchronous open or byte delivery carries the value that was current
 * when it began, so work from a replaced or closed connection is dropped. close stops scanning,
 * unregisters the device callback and releases the open port and device.
 */
package com.bratetra.studiopro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Liga controladores MIDI USB-host e Bluetooth LE à mesma máquina de mensagens. */
final class MidiHub implements AutoCloseable {
    /**
     * Request code passed to requestPermissions when Bluetooth permissions are missing; the grant
     * result goes to the activity, and the scan only runs on a later call to bluetooth.
     */
    static final int BLUETOOTH_PERMISSIONS = 58;
    /**
     * Service UUID the BLE scan filters on, so only advertisers listing it are reported.
     */
    private static final ParcelUuid BLE_MIDI =
            new ParcelUuid(UUID.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700"));

    /**
     * Receives parsed MIDI messages, status text for the user, and a call each time the current
     * connection is dropped.
     */
    interface Listener extends MidiMessages.Listener {
        void status(String text);
        void disconnected();
    }

    private final Activity activity;
    private final MidiManager manager;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MidiDevice device;
    private MidiOutputPort input;
    private BluetoothLeScanner scanner;
    private ScanCallback scan;
    /**
     * Incremented by every disconnect; a callback compares its captured copy with this value to
     * tell whether its connection is still current.
     */
    private int generation;
    /**
     * Set by close; late open callbacks and queued byte deliveries check it and close or drop
     * their work.
     */
    private boolean closed;
    /**
     * Reacts only when the removed device is the one currently open, matched by MidiManager id;
     * other removals are ignored.
     */
    private final MidiManager.DeviceCallback devices = new MidiManager.DeviceCallback() {
        public void onDeviceRemoved(MidiDeviceInfo gone) {
            if (device != null && device.getInfo().getId() == gone.getId()) {
                disconnect();
                listener.status("Controlador MIDI desconectado.");
            }
        }
    };

    MidiHub(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        manager = activity.getSystemService(MidiManager.class);
        if (manager != null) {
            // From API 33 the callback is limited to byte-stream devices and runs through
            // main::post; earlier versions take the handler directly, so both run on the main
            // looper.
            if (Build.VERSION.SDK_INT >= 33) manager.registerDeviceCallback(
                    MidiManager.TRANSPORT_MIDI_BYTE_STREAM, main::post, devices);
            else manager.registerDeviceCallback(devices, main);
        }
    }

    /**
     * Used both as the device dialog title and as the status text after a successful connect.
     */
    String connection() {
        return device == null ? "Entradas MIDI" : name(device.getInfo()) + " · conectado";
    }

    /**
     * Lists every output port of every known device as its own row; labels, matches and ports are
     * parallel lists indexed by the clicked row. Example: a device with output ports 0 and 1 gives
     * two rows that open the same device on port 0 or port 1.
     */
    void choose() {
        if (manager == null) { listener.status("MIDI indisponível no celular."); return; }
        List<String> labels = new ArrayList<>();
        List<MidiDeviceInfo> matches = new ArrayList<>();
        List<Integer> ports = new ArrayList<>();
        // API 33 and later restricts the list to byte-stream devices, matching the callback
        // registration.
        Collection<MidiDeviceInfo> all = Build.VERSION.SDK_INT >= 33
                ? manager.getDevicesForTransport(MidiManager.TRANSPORT_MIDI_BYTE_STREAM)
                : Arrays.asList(manager.getDevices());
        for (MidiDeviceInfo info : all) for (MidiDeviceInfo.PortInfo port : info.getPorts())
            if (port.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                String portName = port.getName();
                labels.add(name(info) + (portName == null || portName.isEmpty() ? "" : " · " + portName));
                matches.add(info);
                ports.add(port.getPortNumber());
            }
        // With no ports but a device already open, the dialog is still shown so its Desconectar
        // button stays reachable.
        if (labels.isEmpty() && device == null) {
            listener.status("Conecte um teclado ou controlador MIDI USB.");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(connection())
                .setItems(labels.toArray(new String[0]), (dialog, choice) -> {
                    // Dropping the old connection first bumps generation; the new open captures
                    // that fresh value, so an earlier open that is still pending is rejected in
                    // connect.
                    disconnect();
                    int operation = generation;
                    manager.openDevice(matches.get(choice), opened ->
                            connect(opened, ports.get(choice), operation), main);
                })
                .setNegativeButton("Fechar", null);
        if (device != null) builder.setNeutralButton("Desconectar", (dialog, choice) -> {
            disconnect();
            listener.status("MIDI desconectado.");
        });
        builder.show();
    }

    /**
     * Checks permissions and the adapter, then scans for BLE MIDI advertisers for 8.5 seconds
     * while filling a dialog the user can pick from.
     */
    void bluetooth() {
        if (manager == null) { listener.status("MIDI indisponível no celular."); return; }
        // API 31 and later needs the scan and connect permissions; older versions need fine
        // location for BLE scanning.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        // If any one permission is missing, all of them are requested together and the method
        // returns without scanning.
        for (String permission : permissions)
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, BLUETOOTH_PERMISSIONS);
                return;
            }
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class) == null
                ? null : activity.getSystemService(BluetoothManager.class).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.status("Ative o Bluetooth para procurar MIDI.");
            return;
        }

        // Stops any earlier scan so only one callback is live; results it has already posted then
        // fail the scan != this check.
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { listener.status("Busca Bluetooth indisponível."); return; }
        List<BluetoothDevice> found = new ArrayList<>();
        ArrayAdapter<String> names = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Procurando Bluetooth MIDI")
                .setAdapter(names, (choiceDialog, choice) -> {
                    stopScan();
                    disconnect();
                    int operation = generation;
                    try {
                        // Port -1 tells connect to use the first output port of the opened device;
                        // a RuntimeException thrown by the open call becomes a status message.
                        manager.openBluetoothDevice(found.get(choice), opened ->
                                connect(opened, -1, operation), main);
                    } catch (RuntimeException error) {
                        listener.status("O Android não abriu o Bluetooth MIDI.");
                    }
                })
                .setNegativeButton("Fechar", null)
                .create();
        // Dismissing the dialog for any reason, including after a pick, ends the scan.
        dialog.setOnDismissListener(ended -> stopScan());
        scan = new ScanCallback() {
            public void onScanResult(int type, ScanResult result) {
                // Posting keeps found, names and the dialog touched only on the main looper.
                main.post(() -> {
                    // Drops results from a scan that was stopped or replaced, and repeat
                    // advertisements from a device already listed.
                    if (scan != this || found.contains(result.getDevice())) return;
                    BluetoothDevice candidate = result.getDevice();
                    String label;
                    try { label = candidate.getName(); } catch (SecurityException error) { label = null; }
                    found.add(candidate);
                    // Unnamed devices are numbered by the list size after adding, so an unnamed
                    // device added third shows number 3.
                    names.add(label != null ? label : "Controlador Bluetooth MIDI " + found.size());
                    dialog.setTitle("Controladores Bluetooth MIDI");
                });
            }
            public void onScanFailed(int error) {
                main.post(() -> {
                    if (scan != this) return;
                    stopScan();
                    dialog.setTitle("Busca Bluetooth indisponível");
                });
            }
        };
        dialog.show();
        try {
            scanner.startScan(Collections.singletonList(new ScanFilter.Builder()
                    .setServiceUuid(BLE_MIDI).build()),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    scan);
        } catch (RuntimeException error) {
            dialog.setTitle("Busca Bluetooth indisponível");
            stopScan();
            return;
        }
        // The timeout captures this scan; if it was stopped or replaced within 8500 ms, the timer
        // does nothing.
        ScanCallback current = scan;
        main.postDelayed(() -> {
            if (scan != current) return;
            stopScan();
            if (found.isEmpty()) dialog.setTitle("Nenhum controlador Bluetooth MIDI encontrado");
        }, 8500);
    }

    /**
     * Finishes an asynchronous open: stale or post-close results are closed at once; otherwise it
     * picks an output port, opens it and attaches a receiver that parses on the main looper.
     */
    private void connect(MidiDevice opened, int port, int operation) {
        // Checked before the null test so a late open never changes state; close ignores null.
        if (closed || operation != generation) { close(opened); return; }
        if (opened == null) { listener.status("O Android não abriu esse controlador."); return; }
        // Only for Bluetooth opens: takes the first output port listed; if none exists, port stays
        // -1, output is null and the device is closed below.
        if (port < 0) for (MidiDeviceInfo.PortInfo choice : opened.getInfo().getPorts())
            if (choice.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                port = choice.getPortNumber();
                break;
            }
        MidiOutputPort output = port < 0 ? null : opened.openOutputPort(port);
        if (output == null) {
            close(opened);
            listener.status("Porta MIDI indisponível.");
            return;
        }
        device = opened;
        input = output;
        // A fresh parser per connection, so running status and half-read messages never carry over
        // from a previous device.
        MidiMessages parser = new MidiMessages(listener);
        output.connect(new MidiReceiver() {
            public void onSend(byte[] data, int offset, int count, long timestamp) {
                // Copies the range because parsing happens later on the main looper, after onSend
                // has returned.
                byte[] copy = Arrays.copyOfRange(data, offset, offset + count);
                main.post(() -> {
                    // The captured operation discards bytes still queued after a disconnect or
                    // close.
                    if (!closed && operation == generation) parser.read(copy, 0, copy.length);
                });
            }
        });
        listener.status(connection());
    }

    private static String name(MidiDeviceInfo info) {
        return info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME, "Controlador MIDI");
    }

    /**
     * Works with no scan running; errors from stopScan are ignored and both fields are cleared
     * either way.
     */
    private void stopScan() {
        if (scanner != null && scan != null) try {
            scanner.stopScan(scan);
        } catch (RuntimeException ignored) {
        }
        scanner = null;
        scan = null;
    }

    /**
     * Bumps generation before releasing anything, so every pending open and queued byte delivery
     * goes stale; the listener is told even when nothing was connected, and the port is closed
     * before its device.
     */
    private void disconnect() {
        generation++;
        listener.disconnected();
        if (input != null) try { input.close(); } catch (IOException ignored) { }
        input = null;
        close(device);
        device = null;
    }

    private static void close(MidiDevice currentDevice) {
        if (currentDevice != null) try {
            currentDevice.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Clears every pending post on main, such as scan timeouts and queued parser calls, before the
     * final disconnect.
     */
    public void close() {
        closed = true;
        stopScan();
        if (manager != null) manager.unregisterDeviceCallback(devices);
        main.removeCallbacksAndMessages(null);
        disconnect();
    }
}
