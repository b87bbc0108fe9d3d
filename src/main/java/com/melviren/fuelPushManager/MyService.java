/*
 * Runs a one-second countdown in a background service. The countdown drives six timers stored
 * under the "TimeToNotify" preferences and posts a notification as each one crosses zero. onCreate
 * posts mUpdateTime to mHandler, and each run calls updateTime, which loads the counters on its
 * first tick, then decrements them, writes them back and reposts itself. The static flags are
 * shared with callers: setting StopService makes the next tick zero every stored counter and stop
 * the service. Once every counter is past its firing window, the service stops itself.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
	/**
	 * Set true once updateTime has read the counters from preferences, and reset on create and on
	 * a requested stop so the next tick reloads them.
	 */
	public static boolean isServiceActive = false;
	/**
	 * Checked at the start of every tick; when true, the tick clears the stored counters instead
	 * of counting down.
	 */
	public static boolean StopService = false;
	public static String PackageName ;
	public static String EnergyText,ReminderText;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		// Removes any tick already queued on mHandler so that only one chain of one-second
		// callbacks runs.
		stopTimer();
	    Log.e("", " Service Start");
	    // Schedule the next update.
	    mHandler.postDelayed(mUpdateTime, 1000);
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) { 
	    // START_STICKY asks the system to recreate the service after it is killed; onCreate then
	    // restarts the countdown from the stored values.
	    return START_STICKY; 
	} 
	
	private final Handler mHandler = new Handler();
	/**
	 * The energy counter is kept in milliseconds and falls by 1000 per tick; the other five fall
	 * by 1 per tick.
	 */
	int energyPushTimeLeft,reminderTimeLeft,healthTimeLeft,dailyTimeLeft,weaklyTimeLeft,monthlyTimeLeft;
	
	Runnable mUpdateTime = new Runnable() {
	
		public void run() {
			try {
				updateTime();
	    			} 
			catch (Exception e) {
				// Any exception in a tick stops the service, and the chain of reposts ends with
				// it.
				stopSelf();
				}
	  		}
		};
	
	/**
	 * notificationId is both the notification id and the request code. Each push kind replaces
	 * only its own earlier notification and gets its own PendingIntent.
	 */
	void showPush(CharSequence tickerText, CharSequence contentText, int notificationId) {
		
		Log.e("showPush", tickerText.toString());
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon;

		try {

			// Uses the application icon of a fixed package; if that package is not installed, the
			// drawable named app_icon is looked up under the same package name.
			icon = getPackageManager().getApplicationInfo("com.tgb.gangwar3d.mafia.holidayfight",0).icon;

		} catch (PackageManager.NameNotFoundException e) {

		icon = getResources().getIdentifier("app_icon", "drawable", "com.tgb.gangwar3d.mafia.holidayfight");

		e.printStackTrace();

		}
		Notification notification = new Notification(icon, tickerText,
				System.currentTimeMillis());

		notification.setLatestEventInfo(this, tickerText, contentText,
				PendingIntent.getActivity(
						this,           	// context
						notificationId,  				// requestCode
						getPackageManager().getLaunchIntentForPackage("com.tgb.gangwar3d.mafia.holidayfight"), // intent
						PendingIntent.FLAG_CANCEL_CURRENT // flags
						)
				
			
				
				
				);

		// Auto-cancel removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.defaults |= Notification.DEFAULT_SOUND;

		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		

		if (nm != null) {

			nm.notify(notificationId, notification);

		}
	}

	public void stopTimer() {
		try {
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception e) {

		}
	}
	
	void updateTime() {
			Log.e("", " timer started " );
			
			if (StopService)
			{
				mHandler.removeCallbacks(mUpdateTime);
			    Log.e("", " pause service called");
			    
			    // All six keys are set to 0, so a later start that loads them reaches each firing
			    // window on its first tick and posts all six notifications.
			    SharedPreferences preferences = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("TimeInMilis", 0);
				editor.commit();
			    editor.putInt("ReminderCallDuration", 0);
				editor.commit();
				editor.putInt("healthTimer", 0);
				editor.commit();
				editor.putInt("dailyLeaderBoardTimer", 0);
				editor.commit();
				editor.putInt("weaklyLeaderBoardTimer", 0);
				editor.commit();
				editor.putInt("MonthlyLeaderBoardTimer", 0);
				editor.commit();

			    isServiceActive =false;
				stopSelf();
			}
			else{
			
			// Loads only on the first tick after creation or a stop; later ticks count from the
			// fields and overwrite the stored values.
			if (isServiceActive==false)
    			{
			isServiceActive = true;
			
			SharedPreferences pref = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			energyPushTimeLeft = pref.getInt("TimeInMilis",0);
		    Log.e("", " energyPushTime = "+energyPushTimeLeft);
		    
		    reminderTimeLeft = pref.getInt("ReminderCallDuration",0);
		    Log.e("", " timeReminder = "+reminderTimeLeft);
		    
		    healthTimeLeft=pref.getInt("healthTimer",0);
		    dailyTimeLeft=pref.getInt("dailyLeaderBoardTimer",0);
		    weaklyTimeLeft =pref.getInt("weaklyLeaderBoardTimer",0);
		    monthlyTimeLeft =pref.getInt("MonthlyLeaderBoardTimer",0);

    			}
    
			// Writing back on every tick lets a recreated service resume from the last tick.
			energyPushTimeLeft -= 1000;
			Log.e("", ""+energyPushTimeLeft);
			SharedPreferences preferences = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("TimeInMilis", energyPushTimeLeft);
			editor.commit();
			
		    reminderTimeLeft -= 1;
			Log.e("", ""+reminderTimeLeft);
		    editor.putInt("ReminderCallDuration",reminderTimeLeft);
			editor.commit();
			
			healthTimeLeft-=1;
			Log.e("", ""+healthTimeLeft);
			editor.putInt("healthTimer",healthTimeLeft);
			editor.commit();
			
			dailyTimeLeft-=1;
			Log.e("", ""+dailyTimeLeft);
			editor.putInt("dailyLeaderBoardTimer",dailyTimeLeft);
			editor.commit();
			
			weaklyTimeLeft-=1;
			Log.e("", ""+weaklyTimeLeft);
			editor.putInt("weaklyLeaderBoardTimer",weaklyTimeLeft);
			editor.commit();
			
			monthlyTimeLeft-=1;
			Log.e("", ""+monthlyTimeLeft);
			editor.putInt("MonthlyLeaderBoardTimer",monthlyTimeLeft);
			editor.commit();
			
			// The window holds for exactly one tick: 500 ms left becomes -500 and fires, and the
			// next tick's -1500 falls outside.
			if(energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000){
				showPush("Your Energy is Full", "Its time to finish some bad cops \n out there.", 1);
			}
			// Same single-tick window for the tick counters: 1 left becomes 0 with no push, then
			// -1 fires once, then -2 is past.
			if(reminderTimeLeft<0 && reminderTimeLeft>=-1){
				showPush("Get back Gangster", "Come Back! Your Gang is waiting.", 2);
			}
			if(healthTimeLeft<0 && healthTimeLeft>=-1){
				showPush("Your health is full", "Come Back! Your Gang is waiting.", 3);
			}
			if(dailyTimeLeft<0 && dailyTimeLeft>=-1){
				showPush("Daily competition has ended", "Click to Claim Your Reward.", 4);
			}
			if(weaklyTimeLeft<0 && weaklyTimeLeft>=-1){
				showPush("Weakly competition has ended", "Click to Claim Your Rewards", 5);
			}
			if(monthlyTimeLeft<0 && monthlyTimeLeft>=-1){
				showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
			}
			
			
			
			// Stops only when every counter is past its window; any counter still positive or
			// inside its window keeps the one-second repost going.
			if (monthlyTimeLeft < -1 
					&& weaklyTimeLeft < -1 
					&& dailyTimeLeft < -1 
					&& healthTimeLeft < -1 
					&& reminderTimeLeft <  -1 
					&& energyPushTimeLeft < -1000)
			{
				Log.e("", " Stopping Service ");
				stopSelf();
			}
			else{
				mHandler.postDelayed(mUpdateTime, 1000);
			}
			}
	}

}
