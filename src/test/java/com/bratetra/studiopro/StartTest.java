/*
 * Drives MainActivity through launches under Robolectric, finding and clicking views by their
 * visible text through Screens. The first test runs two launches in a row: the first enters the
 * studio and renames the song, so the second can check that the tour is skipped and the title
 * survives. The second test covers back presses inside the tour and where each tour link leads.
 */
package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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
        // The full pause, stop and destroy sequence runs before the second launch, so the title
        // set above is expected back from what the activity keeps across teardown.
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
        // From the page opened by "Melodias", one back returns to the page showing "Laboratório de
        // efeitos", and two more backs reach the first page and then leave it.
        app.onBackPressed();
        assertNotNull(Screens.find(app, "Laboratório de efeitos"));
        app.onBackPressed();
        app.onBackPressed();
        assertTrue("voltar na primeira página sai do app", app.isFinishing());

        app = Screens.start().get();
        Screens.click(app, "Bancos SF2");
        assertEquals("Bancos SF2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertNotNull("o link leva ao estúdio", app.studio.getParent());
        // A tour link that leads into the studio does not end the tour, because a fresh launch
        // still shows it.
        app = Screens.start().get();
        assertNotNull("o tour volta até \"Entrar no estúdio\"", Screens.find(app, "Controle MIDI"));
        Screens.click(app, "Controle MIDI");
        assertEquals("MIDI indisponível no celular.", app.status.getText().toString());
    }
}
