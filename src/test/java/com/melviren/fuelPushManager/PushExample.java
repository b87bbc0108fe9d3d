/*
 * Loops one simulated second at a time until the service stops itself, logging the pushes of each
 * second and then the final counter values. The run checks nothing and has no time limit.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's part, as the README starts it: stores the countdowns given as system properties in
 * "TimeToNotify", starts MyService, asks it to stop after -DstopAfter seconds, and prints each push.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
	@Test
	public void run() {
		String[] keys = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
				"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};
		Context game = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = game.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : keys) {
			// A property that is not a number makes Integer.getInteger return null, and unboxing
			// it for putInt throws.
			if (System.getProperty(key) != null) editor.putInt(key, Integer.getInteger(key));
		}
		editor.commit();
		Integer stopAfter = Integer.getInteger("stopAfter");

		MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		int second = 0;
		// This is the only exit, so without stopAfter the loop runs until the service calls
		// stopSelf itself.
		while (!shadowOf(service).isStoppedBySelf()) {
			// The flag is set before idling so the service sees it during that second; stopAfter 0
			// sets it before the first tick.
			if (stopAfter != null && second == stopAfter) MyService.StopService = true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Pushes are labelled with the count of seconds already run, starting at 1.
			second++;
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				System.out.println("second " + second + ": push " + shadowOf(n.contentIntent).getRequestCode()
						+ " \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" opens "
						+ shadowOf(n.contentIntent).getSavedIntent().getComponent().flattenToShortString());
			}
			// Cancelling after printing keeps a push from being printed again in later seconds.
			manager.cancelAll();
		}
		System.out.println("second " + second + ": service stopped");
		// Keys that were never stored print as 0.
		for (String key : keys) System.out.println(key + " = " + prefs.getInt(key, 0));
	}
}
