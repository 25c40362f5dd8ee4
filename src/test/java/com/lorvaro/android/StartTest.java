/*
 * Starts the app and checks that it opens on the first-run home screen and how back behaves there
 * and on the next screen. The tests run through the shared launch, waitForScreen and click helpers
 * and read the navigation state from activity.m_nav.
 */
package com.lorvaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The app's start. Run alone (README: start command) it prints the screen the app opens on.
 */
public class StartTest extends AppTest
{
    @Test
    public void opensOnFirstRunScreen()
    {
        launch();
        waitForScreen(R.id.first_time_home);
        System.out.println("SCREEN " + describeScreen());

        assertTrue(visibleTexts().contains("Get Started"));
        assertEquals(NavManager.VIEW_FIRST_TIME_HOME, activity.m_nav.getCurrentView());
    }

    @Test
    public void backFromFirstRunScreenStays()
    {
        launch();
        waitForScreen(R.id.first_time_home);

        // doNavigateUp answers false when there is nothing to go back to, and the screen stays
        // put.
        assertFalse(activity.m_nav.doNavigateUp());
        assertEquals(R.id.first_time_home, destination());
    }

    @Test
    public void overlaysBlockBack()
    {
        launch();
        waitForScreen(R.id.first_time_home);
        click(R.id.button_get_started);
        waitForScreen(R.id.first_time_email);

        // While the progress overlay shows, navigation up is refused; once it is hidden, system
        // back takes the e-mail screen back to the first-run home.
        activity.showProgress("Working...");
        assertFalse(activity.m_nav.doNavigateUp());
        activity.hideProgress();

        activity.getOnBackPressedDispatcher().onBackPressed();
        waitForScreen(R.id.first_time_home);
    }
}
