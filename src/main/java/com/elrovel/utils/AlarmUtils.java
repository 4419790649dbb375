/*
 * Schedules a one-shot wake-up alarm that starts a service after a delay, first cancelling any
 * alarm already registered for the same request id, action and class. All three alarm methods
 * build their intent through getIntent, so the pending intents they create or look up match each
 * other.
 */
package com.elrovel.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class AlarmUtils {
	private AlarmUtils() {
	}
	
	public static void scheduleService(final Context ctx, final long delay, final int id, String action, Class<?> cls) {
		unScheduleService(ctx, action, id, cls);
		PendingIntent pendIntent = PendingIntent.getService(ctx, id, getIntent(ctx, action, cls), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The delay is added to wall-clock time because the alarms use RTC_WAKEUP; a delay of 5000
		// fires five seconds from now.
		final long date = System.currentTimeMillis() + delay;
		// Picks the most exact alarm call the platform level offers; the first one also fires
		// while the device is idle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Android 6.0
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date, pendIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, date, pendIntent);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, date, pendIntent);
		}
	}


	public static boolean isServiceScheduled(final Context ctx, String action, final int id, Class<?> cls) {
		return PendingIntent.getService(ctx, id, getIntent(ctx, action, cls), PendingIntent.FLAG_NO_CREATE) != null;
	}

	public static void unScheduleService(final Context ctx, String action, final int id, Class<?> cls) {
		while (isServiceScheduled(ctx, action, id, cls)) {
			PendingIntent pendIntent = PendingIntent.getService(ctx, id, getIntent(ctx, action, cls), PendingIntent.FLAG_UPDATE_CURRENT);
			if (pendIntent == null)
				continue;
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendIntent);
			pendIntent.cancel();
		}
	}

	public static Intent getIntent(final Context ctx, String action, Class<?> cls) {
		Intent intent = new Intent(ctx, cls);
		if (action != null)
			intent.setAction(action);
		return intent;
	}

}
