/*
 * Tests the LWSettings preference screen. open builds the activity through its whole start-up, and
 * LWAppRaterTest reuses it, so each call is also one rater launch. click finds a row by preference
 * key and clicks it as a user would. Interstitials are counted by the log lines that
 * PublisherInterstitialAd.show writes under the "Ads" tag.
 */
package bee.ev.com.autumnlivewallpaperhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import bee.ev.com.autumnlivewallpaperhd.layout.LWSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LWSettingsTest {

    static LWSettings open() {
        return Robolectric.buildActivity(LWSettings.class).setup().get();
    }

    /** Clicks the settings list's row for the preference with this key, as a user would. */
    static void click(LWSettings settings, String key) {
        // Rows are matched by key rather than position, so reordering the preferences does not
        // break callers; a missing key fails the test.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // No row view is passed, only the position, which is also used as the row id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no preference " + key);
    }

    private static int interstitialsShown() {
        // Counts every "Ads" log line since the test began, one per interstitial shown.
        return ShadowLog.getLogsForTag("Ads").size();
    }

    @Test
    public void checkboxChangesAreSavedAndEveryOtherOneShowsTheInterstitial() {
        LWSettings settings = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

        click(settings, "check_enable_particle");
        // The checkbox starts unchecked; the first click saves true and shows one interstitial.
        assertTrue(prefs.getBoolean("check_enable_particle", false));
        assertEquals(1, interstitialsShown());

        click(settings, "shuffle");
        assertTrue(prefs.getBoolean("shuffle", false));
        // The second change shows none and the third shows the second, so ads come on every other
        // change.
        assertEquals(1, interstitialsShown());

        click(settings, "check_tap_to_skip");
        assertTrue(prefs.getBoolean("check_tap_to_skip", false));
        assertEquals(2, interstitialsShown());
    }

    @Test
    public void rateButtonOpensTheStorePage() {
        LWSettings settings = open();

        // Expects a store page for the app's own package.
        click(settings, "button_rate");

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + settings.getPackageName(), intent.getDataString());
    }
}
