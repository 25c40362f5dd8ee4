/*
 * Base class for Robolectric tests that drive MainActivity against the stub server. Before each
 * test, the server is started at the address in the app's own string resource and reset. After
 * each test, the activity is paused, stopped and destroyed if one was launched. Subclasses call
 * launch, then pump the main looper with waitFor or settle while real time passes, because server
 * answers come from other threads. The view, click and type helpers act on the foreground
 * fragment. A timeout in waitFor reports describeScreen's destination name and visible texts.
 */
package com.lorvaro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.lorvaro.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the stub server runs in this process at the address the app is set
 * to, and the app is started as its launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    /**
     * Set anew before every test by startServer.
     */
    protected StubServer server;
    /**
     * Stays null until launch. stopApp checks for null, so tests that never launch still tear
     * down.
     */
    protected ActivityController<MainActivity> controller;
    /**
     * Always controller.get(). Subclasses that rebuild the activity replace both fields together.
     */
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception
    {
        // The address comes from the app's resources, so the app's requests reach this in-process
        // server.
        server = StubServer.startOnce(RuntimeEnvironment.getApplication().getString(R.string.server_address));
        server.reset();
    }

    @After
    public void stopApp()
    {
        // The controller is null when a test fails or ends before launch.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    protected MainActivity launch()
    {
        // setup() runs the activity through create, start, postCreate, resume and visible. settle
        // then gives the first requests and their answers 300 ms.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /**
     * Runs the main loop until the condition holds (server answers arrive from another thread).
     */
    protected void waitFor(String what, BooleanSupplier condition)
    {
        // The deadline is 10 seconds of wall-clock time. Each pass runs the looper and tests the
        // condition before checking the time, so a condition that already holds returns after one
        // idle, with no sleep.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Answers posted from other threads are handled only when the main looper is idled
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; screen: " + describeScreen());
            try
            {
                // idle does not let real time pass, so the sleep gives the server and background
                // threads time to post their results.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the main loop for a while, for what is expected not to happen.
     */
    protected void settle()
    {
        // The loop checks no condition and always runs its full 300 ms, so it suits checking that
        // something did not happen.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        // One last idle handles what was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits out the half second in which a new screen takes no taps.
     */
    protected void waitForControls()
    {
        // idleFor advances the looper's own clock and runs the delayed tasks that fall due. No
        // real time passes, so background threads make no progress here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    protected int destination()
    {
        // The current destination is read from the nav controller of nav_host_fragment.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    protected void waitForScreen(int destinationID)
    {
        // The destination can change before the new fragment has a view, so the view is waited for
        // as well. The resource entry name labels the timeout message.
        waitFor(activity.getResources().getResourceEntryName(destinationID),
                () -> destination() == destinationID && activity.getForegroundFragment() != null
                        && activity.getForegroundFragment().getView() != null);
        // settle afterwards lets the new screen send its first requests and take their answers.
        settle();
    }

    protected Fragment screen()
    {
        return activity.getForegroundFragment();
    }

    protected View view(int id)
    {
        // The foreground fragment's view is searched first, then the whole activity for views
        // outside it. This needs a foreground fragment that has a view.
        View v = screen().getView().findViewById(id);
        if (v == null)
            v = activity.findViewById(id);
        return v;
    }

    protected void click(int id)
    {
        View v = view(id);
        // performClick returns false when no click listener ran. The failure names the view by its
        // resource entry name.
        if (!v.performClick())
            throw new AssertionError(activity.getResources().getResourceEntryName(id) + " took no click");
        settle();
    }

    /**
     * Only the text is set: no editor action is sent and the looper is not run.
     */
    protected void type(int id, String text)
    {
        ((EditText) view(id)).setText(text);
    }

    /**
     * The texts of the foreground screen's visible views, in layout order.
     */
    protected List<String> visibleTexts()
    {
        // The list is empty while there is no foreground fragment or view.
        List<String> texts = new ArrayList<>();
        if (screen() != null && screen().getView() != null)
            collectTexts(screen().getView(), texts);
        return texts;
    }

    private static void collectTexts(View v, List<String> texts)
    {
        // Any view that is not VISIBLE stops the descent, so the children of a hidden group are
        // skipped. Texts come depth-first, parent before children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView)
        {
            CharSequence s = ((TextView) v).getText();
            // Empty texts are left out.
            if (s != null && s.length() > 0)
                texts.add(s.toString());
        }
        if (v instanceof ViewGroup)
        {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collectTexts(g.getChildAt(i), texts);
        }
    }

    /**
     * Whether the view or one of its children shows a text that contains the given one.
     */
    protected static boolean containsText(View v, String text)
    {
        // Unlike collectTexts, this walk ignores visibility, so hidden views also match.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
            return true;
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                if (containsText(((ViewGroup) v).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }

    protected String describeScreen()
    {
        // "(none)" keeps failure messages readable before launch or between screens.
        if (activity == null || activity.getForegroundFragment() == null)
            return "(none)";
        return activity.getResources().getResourceEntryName(destination()) + " " + visibleTexts();
    }

    /**
     * The message of the alert dialog showing now, or null.
     */
    protected String dialogMessage()
    {
        // The latest dialog may already be dismissed or may not be an AlertDialog; in either case
        // the result is null.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing())
            return null;
        CharSequence msg = shadowOf((AlertDialog) d).getMessage();
        return msg == null ? null : msg.toString();
    }
}
