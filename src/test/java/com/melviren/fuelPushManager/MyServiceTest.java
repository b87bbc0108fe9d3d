/*
 * Drives MyService under Robolectric against the "TimeToNotify" preferences. Each test seeds six
 * integer counters, starts the service, advances the main looper one second per tick, and then
 * reads back the counters or the notifications posted. A notification's content-intent request
 * code serves as its push id, from 1 to 6, and picks its title and text out of TEXTS. posted()
 * cancels everything it reads, so each call sees only the pushes that are new.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	/**
	 * Index i holds the counter for push id i+1, and store() and stored() both use this order.
	 */
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};
	/**
	 * Title then text for each push, so push id k uses entries 2k-2 and 2k-1; for example, id 3
	 * uses "Your health is full".
	 */
	static final String[] TEXTS = {
			"Your Energy is Full", "Its time to finish some bad cops \n out there.",
			"Get back Gangster", "Come Back! Your Gang is waiting.",
			"Your health is full", "Come Back! Your Gang is waiting.",
			"Daily competition has ended", "Click to Claim Your Reward.",
			"Weakly competition has ended", "Click to Claim Your Rewards",
			"Monthly competition has ended", "Click to Claim Your Rewards"};

	Context context = RuntimeEnvironment.getApplication();
	/**
	 * The tests expect the service to count down and reset the counters written to this file.
	 */
	SharedPreferences prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The shadow records every notification posted through manager, and posted() reads from it.
	 */
	ShadowNotificationManager notifications = shadowOf(manager);

	/** Stores the given counters in KEYS order; null leaves a key unset. */
	void store(Integer... values) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) editor.putInt(KEYS[i], values[i]);
		}
		// commit() writes synchronously, so the values are in place before the service starts.
		editor.commit();
	}

	int[] stored() {
		int[] values = new int[KEYS.length];
		// Integer.MIN_VALUE marks a key that was never stored, so an unset counter can be told
		// apart from 0.
		for (int i = 0; i < KEYS.length; i++) values[i] = prefs.getInt(KEYS[i], Integer.MIN_VALUE);
		return values;
	}

	MyService start() {
		// Runs create() and then startCommand with flags 0 and startId 1, then returns the service
		// instance.
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
	}

	void tick() {
		// Runs every main-looper task due within the next second, which counts as one countdown
		// tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The ids posted since the last call, each checked against what its push must show. */
	int[] posted() {
		int[] ids = notifications.getAllNotifications().stream().mapToInt(n -> {
			ShadowPendingIntent tap = shadowOf(n.contentIntent);
			int id = tap.getRequestCode();
			// For example, id 1 must show TEXTS[0] as its title and TEXTS[1] as its text.
			assertEquals(TEXTS[2 * id - 2], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(TEXTS[2 * id - 1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(context.getApplicationInfo().icon, n.icon);
			// Masked so that other flags may also be set.
			assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
			assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
			assertTrue(tap.isActivityIntent());
			assertEquals("com.tgb.gangwar3d.mafia.holidayfight.GameActivity",
					tap.getSavedIntent().getComponent().getClassName());
			// The notification must also be stored under its request code as its notify id.
			assertEquals(n, notifications.getNotification(id));
			return id;
		}).sorted().toArray();
		manager.cancelAll();
		return ids;
	}

	boolean ticksLeft() {
		// A zero next-task time means nothing is queued on the main looper, so the timer has
		// stopped rescheduling itself.
		return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
	}

	@Test
	public void countsDownAndResumesFromStore() {
		store(5000, 5, 5, 5, 5, 5);
		MyService service = start();
		// Starting alone changes nothing; TimeInMilis drops by 1000 per tick, the others by 1.
		assertArrayEquals(new int[] {5000, 5, 5, 5, 5, 5}, stored());
		tick();
		assertArrayEquals(new int[] {4000, 4, 4, 4, 4, 4}, stored());
		tick();
		assertArrayEquals(new int[] {3000, 3, 3, 3, 3, 3}, stored());

		service.stopTimer(); // the system kills it; a new one is created later
		store(8000, 8, 7, 6, 5, 4);
		// The new service resumes from the rewritten store, not from the values of the old one.
		start();
		tick();
		assertArrayEquals(new int[] {7000, 7, 6, 5, 4, 3}, stored());
	}

	@Test
	public void showsEachPushOnceWhenItsCounterRunsOut() {
		// energy, reminder unset, health, daily, weekly; monthly already past its window
		store(1000, null, 0, 1, 2, -5);
		start();
		tick();
		// A push shows on the tick that finds its counter at zero: the unset reminder and health 0
		// show on tick 1, energy 1000 and daily 1 on tick 2, weekly 2 on tick 3, and monthly at -5
		// never shows.
		assertArrayEquals(new int[] {2, 3}, posted());
		tick();
		assertArrayEquals(new int[] {1, 4}, posted());
		tick();
		assertArrayEquals(new int[] {5}, posted());
		tick();
		// Nothing repeats, because each push shows only once.
		assertArrayEquals(new int[] {}, posted());

		store(0, 0, 0, 0, 0, 0);
		start();
		tick();
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, posted());
	}

	@Test
	public void stopRequestResetsEveryCounter() {
		store(9000, 9, 9, 9, 9, 9);
		MyService service = start();
		tick();
		// The running service reads this static flag on its next tick.
		MyService.StopService = true;
		tick();
		// new int[6] is all zeros, so every counter is set to 0 rather than removed.
		assertArrayEquals(new int[6], stored());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(ticksLeft());
	}

	@Test
	public void stopsItselfOnceEveryPushHasShown() {
		// Tick 1 shows pushes 2 to 6; energy reaches 0 on tick 2 and shows on tick 3; the service
		// stops on tick 4.
		store(2000, 0, 0, 0, 0, 0);
		MyService service = start();
		tick();
		tick();
		tick();
		assertFalse(shadowOf(service).isStoppedBySelf());
		tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(ticksLeft());
	}

	@Test
	public void failingTickStopsIt() {
		// A string under an integer key makes the service's read of healthTimer fail on the first
		// tick.
		prefs.edit().putString("healthTimer", "soon").commit();
		MyService service = start();
		tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(ticksLeft());
	}
}
