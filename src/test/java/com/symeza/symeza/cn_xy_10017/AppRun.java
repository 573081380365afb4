/*
 * Runs the real app in a Robolectric sandbox for a set time against a live push server. The user
 * is set before SymeZa launches, and the CoreService start that SymeZa requests is then run by
 * hand. A loop pumps the main looper every 200 ms and prints new broadcasts and started screens,
 * while the shadow notification manager prints each notification as it is posted.
 */
package com.symeza.symeza.cn_xy_10017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.symeza.symeza.cn_xy_10017.websocket.CoreService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The app's start for a person, with Robolectric as its host; left out of the plain test run:
 * mvn test -Dtest=AppRun -Dkey=KEY -Dtype=2 -Dseconds=60
 * It logs in as the given user, launches SymeZa, runs the CoreService that SymeZa started and
 * prints each notification, broadcast and screen as it comes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PrintingNotificationManager.class)
public class AppRun {

	@Test
	public void run() throws Exception {
		UserModel user = new UserModel();
		// Without -Dkey, the key is null.
		user.setKey(System.getProperty("key"));
		// The type defaults to 2; a non-numeric value throws NumberFormatException before anything
		// starts.
		user.setUserType(Integer.parseInt(System.getProperty("type", "2")));
		SymeZaUtil.userModel = user;

		Application app = RuntimeEnvironment.getApplication();
		// setup runs create, start and resume, so SymeZa's onCreate records a start of
		// CoreService.
		Robolectric.buildActivity(SymeZa.class).setup();
		// Robolectric only records started services, so the recorded intent is taken and run
		// through onCreate and onStartCommand, with flags 0 and start id 1.
		ServiceController<CoreService> service = Robolectric.buildService(CoreService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		System.out.println("app started, push server " + SymeZaUtil.socketUrl);

		int broadcasts = 0;
		// The default of 60 seconds puts the end 60,000 ms from now.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		while (System.currentTimeMillis() < end) {
			// In Robolectric's paused looper mode, tasks posted to the main looper wait until this
			// call runs them.
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			// getBroadcastIntents returns every broadcast so far, so the counter skips those
			// already printed: with 5 sent and 3 printed, items 3 and 4 are printed.
			while (broadcasts < sent.size()) {
				print("broadcast " + sent.get(broadcasts).getAction(), sent.get(broadcasts++).getExtras());
			}
			// getNextStartedActivity removes what it returns, so each screen is printed once.
			for (Intent screen; (screen = shadowOf(app).getNextStartedActivity()) != null;) {
				print("screen " + screen.getComponent().getClassName(), screen.getExtras());
			}
			Thread.sleep(200);
		}
		service.destroy();
	}

	private static void print(String what, Bundle extras) {
		StringBuilder line = new StringBuilder(what);
		if (extras != null) {
			for (String key : extras.keySet()) {
				line.append(' ').append(key).append('=').append(extras.get(key));
			}
		}
		System.out.println(line);
	}

	/** Prints each notification as it is posted: CoreService reuses one Notification object. */
	@Implements(NotificationManager.class)
	public static class PrintingNotificationManager extends ShadowNotificationManager {
		@Implementation
		@Override
		protected void notify(String tag, int id, Notification notification) {
			// Calling super keeps the shadow's record, so getNotification still finds the
			// notification.
			super.notify(tag, id, notification);
			System.out.println("notification " + id + ": " + shadowOf(notification).getContentTitle()
					+ " / " + shadowOf(notification).getContentText());
		}
	}
}
