/*
 * Drives LWAppRater through the settings screen, where each LWSettingsTest.open() counts as one
 * launch. The tests back-date the first launch by writing the rater's preference file directly.
 * They count shown dialogs through ShadowDialog and answer the newest one by clicking one of its
 * buttons. Each test starts with no stored launches, as the eight silent opens in the second test
 * show.
 */
package bee.ev.com.autumnlivewallpaperhd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import bee.ev.com.autumnlivewallpaperhd.data.LWConstants;
import bee.ev.com.autumnlivewallpaperhd.layout.LWSettings;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LWAppRaterTest {

    /**
     * commit writes synchronously, so the next open reads the back-dated time; four days clears
     * the three-day threshold.
     */
    private static void firstLaunchDaysAgo(int days) {
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).commit();
    }

    private static int promptsShown() {
        // Counts every dialog shown since the test began, so the total only grows.
        return ShadowDialog.getShownDialogs().size();
    }

    /** Opens the settings screen and answers the rating prompt that it shows with this button. */
    private static LWSettings openAndAnswer(int button) {
        // The open must show a prompt, or the click lands on an older dialog or fails.
        LWSettings settings = LWSettingsTest.open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs work the click queued on the main looper, such as starting the store activity,
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void promptShowsOnceLaunchesAndDaysAreEnoughAndRateOpensTheStore() {
        firstLaunchDaysAgo(4);
        // Six opens bring the count to 6, one short of prompting.
        for (int i = 0; i < 6; i++) {
            LWSettingsTest.open();
        }
        assertEquals(0, promptsShown());

        // The seventh open prompts; Remind me later leaves the stop flag unset.
        openAndAnswer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Rate " + LWConstants.APP_NAME, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        // The eighth open prompts again because the count is still above the threshold; Rate sends
        // the store intent and sets the flag.
        LWSettings settings = openAndAnswer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, promptsShown());
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + settings.getPackageName(), intent.getDataString());

        LWSettingsTest.open();
        assertEquals(2, promptsShown());
    }

    @Test
    public void noPromptBeforeTheDaysHavePassedOrAfterNoThanks() {
        // Eight opens pass the launch threshold, but the first launch is stamped now, so the days
        // check fails.
        for (int i = 0; i < 8; i++) {
            LWSettingsTest.open();
        }
        assertEquals(0, promptsShown());

        // With the stored time moved back, the ninth open prompts, and No, thanks keeps the tenth
        // silent.
        firstLaunchDaysAgo(4);
        openAndAnswer(AlertDialog.BUTTON_NEGATIVE);
        LWSettingsTest.open();
        assertEquals(1, promptsShown());
    }
}
