/*
 * Checks the tour's media against what the app shows. For each effect choice, the waveform view
 * must hold exactly the peaks stored for that file in tour/fx-peaks.json, and the chosen file must
 * be reported as playing. The melody gallery must show each room's image in turn, checked by its
 * description and its centre colour. The shadow media player is given a fixed 1.5 s duration
 * first, so any source the tour hands it can play.
 */
package com.bratetra.studiopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourMediaTest {
    @Test
    public void effectsShowTheChosenFilesPeaksAndTheGalleryShowsEachRoomsImage() throws Exception {
        // The host's player knows no media; any source it is handed is a 1.5 s sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        MainActivity app = Screens.start().get();
        JSONObject peaks;
        try (InputStream in = app.getAssets().open("tour/fx-peaks.json")) {
            peaks = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Screens.click(app, "Efeitos");
        float[] shown = peaks(app, peaks, "fx-0-0");
        // Each row gives the label to click, the peaks key it must show, and the start of the
        // status text the playing file shows.
        String[][] choices = {{"Guitarra", "fx-1-0", "Guitarra · Sem efeito"}, {"Reverb", "fx-1-4", "Guitarra · Reverb"},
            {"Bateria", "fx-3-4", "Bateria · Reverb"}, {"Delay", "fx-3-1", "Bateria · Delay"}};
        for (String[] choice : choices) {
            Screens.click(app, choice[0]);
            float[] next = peaks(app, peaks, choice[1]);
            // Consecutive choices must differ, so each file shows its own peaks rather than a
            // shared default.
            assertFalse(choice[1] + " tem picos próprios", Arrays.equals(shown, next));
            shown = next;
            // The chosen effect's own file opens from the linked apk and plays.
            Screens.idle(100);
            assertNotNull(choice[1], Screens.find(app, choice[2] + " · Tocando"));
        }

        Screens.click(app, "Melodias");
        ImageView gallery = (ImageView) Screens.find(app, "Sala de controle");
        String[] rooms = {"Sala de controle", "Sala de gravação", "Cabine de voz", "Estúdio de teclas"};
        int[] colours = {0xE0483E, 0x3E7BE0, 0x3EC46A, 0xF2C230};
        for (int i = 0; i < rooms.length; i++) {
            assertTrue(gallery.getContentDescription().toString().startsWith(rooms[i]));
            Bitmap photo = ((BitmapDrawable) gallery.getDrawable()).getBitmap();
            assertEquals(320, photo.getWidth());
            // The centre pixel at (160, 100) of the 320 px wide image is compared per channel with
            // the room's colour, within 12.
            int centre = photo.getPixel(160, 100);
            assertNear(rooms[i], colours[i] >> 16 & 255, Color.red(centre));
            assertNear(rooms[i], colours[i] >> 8 & 255, Color.green(centre));
            assertNear(rooms[i], colours[i] & 255, Color.blue(centre));
            // A click on the gallery advances it to the next room.
            gallery.performClick();
        }
    }

    /** The tour's waveform holds the json's peaks for key. */
    private static float[] peaks(MainActivity app, JSONObject json, String key) throws Exception {
        View waveform = waveform(app.getWindow().getDecorView());
        assertNotNull(waveform);
        JSONArray values = json.getJSONArray(key);
        float[] expected = new float[values.length()];
        for (int i = 0; i < expected.length; i++) expected[i] = (float) values.getDouble(i);
        assertTrue(key, expected.length >= 20);
        float[] shown = ReflectionHelpers.getField(waveform, "peaks");
        assertArrayEquals(key, expected, shown, 0f);
        return shown;
    }

    /**
     * A depth-first search for the first view whose class is named Waveform. It returns null when
     * none is found.
     */
    private static View waveform(View view) {
        if (view.getClass().getSimpleName().equals("Waveform")) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = waveform(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void assertNear(String room, int expected, int actual) {
        assertTrue(room + ": " + expected + " ≈ " + actual, Math.abs(expected - actual) <= 12);
    }
}
