/*
 * Applies one drag edit to a Song.Clip: move it, trim its left edge or trim its right edge. The
 * edited edge snaps to a frame grid and stays clamped to the timeline and the wave, and the same
 * clip is returned when nothing changes.
 */
package com.bratetra.studiopro;

final class ClipEdits {
    enum Edit { MOVE, LEFT, RIGHT }
    static Song.Clip transform(Song.Clip c, Edit e, long deltaFrames, double gridFrames) {
        if (deltaFrames == 0) return c;
        long start = c.start, end = c.end(); int source = c.offset;
        if (e == Edit.MOVE) {
            start = clamp(snap(start + deltaFrames, gridFrames), 0, Song.MAX_FRAMES - c.length);
            end = start + c.length;
        } else if (e == Edit.LEFT) {
            // A left trim cannot reach before source frame 0 or timeline frame 0, and keeps at
            // least one frame. The source offset shifts with the new start.
            long min = Math.max(0, c.start - c.offset);
            start = clamp(snap(start + deltaFrames, gridFrames), min, end - 1);
            source += (int)(start - c.start);
        } else {
            // A right trim is limited by the wave frames left after the source offset and by
            // MAX_FRAMES.
            long max = Math.min(Song.MAX_FRAMES, start + c.wave.frames() - source);
            end = clamp(snap(end + deltaFrames, gridFrames), start + 1, max);
        }
        if (start == c.start && end == c.end()) return c;
        return new Song.Clip(c.name, c.wave, start, source, (int)(end - start));
    }
    private static long clamp(long v, long low, long high) { return Math.max(low, Math.min(high, v)); }
    private static long snap(long v, double grid) {
        // A grid of 0 or less disables snapping. Example: grid 100.5 and v 250 give round(2.49) =
        // 2, then round(201.0) = 201.
        return grid > 0 ? Math.round(Math.round(v / grid) * grid) : v;
    }
    private ClipEdits() { }
}
