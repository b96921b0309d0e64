package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTourThenStudioAndSecondStartGoesStraightToTheSavedSong() {
        ActivityController<MainActivity> first = Screens.start();
        MainActivity app = first.get();
        assertNotNull("o tour aparece no primeiro início", Screens.find(app, "Entrar no estúdio"));
        Screens.click(app, "Entrar no estúdio");
        assertNotNull("o estúdio aparece", app.studio.getParent());
        assertTrue(app.bundled.isFile());
        app.song.title = "Ensaio de sábado";
        first.pause().stop().destroy();

        ActivityController<MainActivity> second = Screens.start();
        MainActivity again = second.get();
        assertNull("o tour não volta", Screens.find(again, "Entrar no estúdio"));
        assertNotNull(again.studio);
        assertEquals("Ensaio de sábado", again.song.title);
        second.pause().stop().destroy();
    }

    @Test
    public void tourBackStepsThenLeavesAndItsLinksReachTheApp() {
        ActivityController<MainActivity> start = Screens.start();
        MainActivity app = start.get();
        Screens.click(app, "Melodias");
        app.onBackPressed();
        assertNotNull(Screens.find(app, "Laboratório de efeitos"));
        app.onBackPressed();
        app.onBackPressed();
        assertTrue("voltar na primeira página sai do app", app.isFinishing());
    }
}
