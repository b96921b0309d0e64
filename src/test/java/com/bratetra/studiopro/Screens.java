package com.bratetra.studiopro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the app as its users do and finds controls by their word or description. */
final class Screens {
    private Screens() {}

    /** The app that the last start made: its audio thread ends when the next test starts one. */
    private static MainActivity last;

    /** Starts MainActivity and lets the intro end on its own. */
    static ActivityController<MainActivity> start() {
        if (last != null && last.playback != null) last.playback.close();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        last = app.get();
        idle(4000);
        return app;
    }

    /** Starts the app past the tour, with the studio showing. */
    static ActivityController<MainActivity> studio() {
        ActivityController<MainActivity> app = start();
        View enter = find(app.get(), "Entrar no estúdio");
        if (enter != null) { enter.performClick(); idle(100); }
        return app;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the background executor has nothing left. */
    static void settle(MainActivity activity) {
        for (int i = 0; i < 200; i++) {
            try {
                activity.background.submit(() -> {}).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            idle(50);
        }
    }

    /** The output peak once the sound settles (fonts load on the audio side's workers). */
    static float steady(MainActivity app) throws InterruptedException {
        Thread.sleep(150);
        float peak = 0;
        for (int i = 0; i < 40; i++) {
            peak = Math.max(peak, app.playback.peak);
            Thread.sleep(1);
        }
        return peak;
    }

    /** A private field's value, for state that only the sound shows otherwise. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static View find(Activity activity, String word) {
        List<View> all = all(activity.getWindow().getDecorView(), word);
        return all.isEmpty() ? null : all.get(0);
    }

    static View click(Activity activity, String word) {
        View view = find(activity, word);
        if (view == null) throw new AssertionError("Não achei: " + word);
        view.performClick();
        idle(50);
        return view;
    }

    static List<View> all(View root, String word) {
        ArrayList<View> found = new ArrayList<>();
        collect(root, word, found);
        return found;
    }

    private static void collect(View view, String word, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence description = view.getContentDescription();
        if ((view instanceof TextView && ((TextView) view).getText().toString().startsWith(word))
                || (description != null && description.toString().startsWith(word))) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), word, found);
        }
    }
}
