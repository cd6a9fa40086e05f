/*
 * Counts calls to appLaunched in a private preferences file and, once the count reaches seven and
 * three days have passed since the first recorded call, shows a three-button rating dialog. The
 * count, the first-call time and a stop flag live under fixed keys in that file, and the tests
 * write the first-call key directly. Rate opens the store page and sets the stop flag, and No,
 * thanks sets it too. After that, appLaunched returns before counting. Remind me later changes
 * nothing, so every later call past both thresholds shows the dialog again.
 */
package bee.ev.com.autumnlivewallpaperhd.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import bee.ev.com.autumnlivewallpaperhd.data.LWConstants;

/**
 * Asks the user to rate the app once the settings screen has been opened often enough, over enough
 * days. Each call to appLaunched counts as one launch.
 */
public class LWAppRater {

    /**
     * Checked in milliseconds: 3 * 24L * 60 * 60 * 1000 = 259,200,000, with the long literal
     * keeping the product out of int overflow.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    /**
     * The seventh call is the first that can prompt: the test makes six calls, sees nothing, then
     * sees the dialog on the seventh.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * LWAppRaterTest writes "apprater" and "date_firstlaunch" as literals, so renaming these
     * breaks its back-dating.
     */
    private static final String PREFS_NAME = "apprater";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_DATE_FIRST_LAUNCH = "date_firstlaunch";

    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        // Once the flag is set, nothing is counted or shown again.
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // The increment happens before the check, so this call counts itself: the seventh call
        // reads 6 and writes 7.
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        editor.putLong(KEY_LAUNCH_COUNT, launchCount);

        long dateFirstLaunch = prefs.getLong(KEY_DATE_FIRST_LAUNCH, 0);
        // Zero means no time was ever stored, so the first call stamps the current time; a stored
        // value, including one the tests back-date, is kept as is.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong(KEY_DATE_FIRST_LAUNCH, dateFirstLaunch);
        }
        editor.apply();

        // Both thresholds must be met: enough launches, and enough days since the first one.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= dateFirstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            // The count is never reset, so once both thresholds are met each call shows the dialog
            // until Rate or No, thanks sets the flag.
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle("Rate " + LWConstants.APP_NAME)
                .setMessage("If you enjoy " + LWConstants.APP_NAME + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate " + LWConstants.APP_NAME, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The store page is addressed by LWConstants.PACKAGE_NAME; the tests
                        // expect it to equal the running app's package name.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + LWConstants.PACKAGE_NAME)));
                        dontShowAgain(prefs);
                    }
                })
                // "Later" only closes the dialog, so a later launch asks again.
                .setNeutralButton("Remind me later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dontShowAgain(prefs);
                    }
                })
                .show();
    }

    /**
     * appLaunched reads this flag back in its early return.
     */
    private static void dontShowAgain(SharedPreferences prefs) {
        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
    }
}
