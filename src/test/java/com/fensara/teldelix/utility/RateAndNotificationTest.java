/*
 * Robolectric tests of AppHelper.showRateDialog with its Prefs counters, and of the
 * NotificationApp broadcast receiver. rate() opens the dialog over a fresh activity, taps one
 * button, and checks that the dialog and the activity both close. The tests call it repeatedly and
 * count dialogs in ShadowDialog to find when the dialog stops showing. Prefs and the shown-dialog
 * list carry over between calls inside a test, so the order of calls decides the outcome.
 */
package com.fensara.teldelix.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import com.fensara.teldelix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateAndNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the rate dialog over a new activity and taps one of its buttons, if it shows. */
    private Activity rate(int button) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Counting first lets the next check tell whether this call showed a dialog at all.
        int shown = ShadowDialog.getShownDialogs().size();
        AppHelper.showRateDialog(activity);
        if (ShadowDialog.getShownDialogs().size() > shown) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // idle lets the dialog lay out, so its buttons have widths to check.
            shadowOf(Looper.getMainLooper()).idle();
            ImageView tapped = dialog.findViewById(button);
            // On the default 320 dp screen each button shows whole, side by side.
            assertEquals(tapped.getDrawable().getIntrinsicWidth(), tapped.getWidth());
            tapped.performClick();
            assertFalse(dialog.isShowing());
        }
        // The activity finishes whether or not the dialog showed.
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void threeRatesOpenTheStoreAndThenTheDialogNoLongerShows() {
        for (int i = 0; i < 3; i++) {
            Intent store = shadowOf(rate(R.id.imgR)).getNextStartedActivity();
            // Each rate tap starts an activity for the app's store page.
            assertEquals("http://play.google.com/store/apps/details?id=com.fensara.teldelix", store.getDataString());
        }
        assertTrue(Prefs.isNeverRate());
        rate(R.id.imgR);
        // The fourth call shows nothing, so the count stays at 3.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void laterOnlyClosesAndFiveRefusalsStopTheDialog() {
        rate(R.id.imgL);
        // Later leaves both counters at 0.
        assertEquals(0, Prefs.getRateNever() + Prefs.getShowRate());
        for (int i = 0; i < 4; i++) rate(R.id.imgN);
        assertFalse(Prefs.isNeverRate());
        rate(R.id.imgN);
        assertTrue(Prefs.isNeverRate());
        rate(R.id.imgN);
        // One later plus five refusals made six dialogs; the seventh call shows none.
        assertEquals(6, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void broadcastNotifiesUnlessThePreferenceIsSetWhichItThenClears() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An explicit broadcast to NotificationApp; idle then delivers it.
        app.sendBroadcast(new Intent(app, NotificationApp.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Teldelix", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());

        manager.cancelAll();
        SharedPreferences prefs = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Setting "notification" to "off" in the "pref" file suppresses the next notification, and
        // since the receiver removes the key, only that one.
        prefs.edit().putString("notification", "off").commit();
        app.sendBroadcast(new Intent(app, NotificationApp.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
        assertFalse(prefs.contains("notification"));
    }
}
