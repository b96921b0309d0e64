/*
 * Screenshots the app in sequence under Robolectric's native graphics at a fixed phone
 * configuration: the intro right after setup, the tour after Screens.idle(4000), the studio after
 * entering it, and the stage only if a "Palco" control exists. Each shot lays out the window's
 * decor view at its current size, draws it into a bitmap and writes that bitmap as a PNG named
 * after the screen.
 */
package com.bratetra.studiopro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as a user would and writes a PNG of each screen to
 * target/screens/. Skipped by the default test run; see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class StudioStart {
    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume, so the intro is on screen
        // for the first shot.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        shot(app, "intro");
        Screens.idle(4000);
        shot(app, "tour");
        Screens.click(app, "Entrar no estúdio");
        Screens.settle(app);
        shot(app, "studio");
        // The stage shot is taken only when a "Palco" control is found, so the run still passes
        // without it.
        if (Screens.find(app, "Palco") != null) {
            Screens.click(app, "Palco");
            Screens.settle(app);
            shot(app, "stage");
        }
    }

    private static void shot(MainActivity app, String name) throws Exception {
        View root = app.getWindow().getDecorView();
        // The EXACTLY specs pin the decor view to its current size, so the measure and layout
        // finish before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File folder = new File("target/screens");
        // mkdirs does nothing when the folder already exists, so repeated runs overwrite the PNGs
        // in place.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
