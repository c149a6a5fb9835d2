package com.zenvenor.quanminsifu360;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zenvenor.library.AFSDK;
import com.zenvenor.server.GameServer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: mvn -q test -Dtest=Play -Dscript=stubs/play.txt
 * Robolectric hosts the game. Each line of the script is a call of the game's Lua side,
 * "Class.method arg ..." on AFSDK or Cocos2dxSupportClass ("" is an empty string).
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	static Activity opened;

	@Test
	public void play() throws Exception {
		// Logs go to stdout, so the run shows the SDK's calls between the script lines.
		ShadowLog.stream = System.out;
		// the device's IMEI, which entering the game reports
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
		GameServer.start(AFSDK.globalGetValue("Client_Url"), AFSDK.globalGetValue("Send_Imei_Url"));
		settle();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			// Blank lines and lines starting with # are skipped; a # after leading spaces is not a
			// comment.
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			// Counted before the call, so only toasts and notifications it caused are printed.
			int toasts = ShadowToast.shownToastCount();
			int notifications = notifications().size();
			Object result = call(line.trim().split("\\s+"));
			if (result != null) {
				System.out.println("= " + result);
			}
			settle();
			if (ShadowToast.shownToastCount() > toasts) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			for (Notification notification : notifications().subList(notifications, notifications().size())) {
				System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TEXT));
			}
		}
		game.pause().stop().destroy();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static Object call(String[] words) throws Exception {
		// "AFSDK.AF_Init" gives the class and method names; a word without a dot fails here.
		String[] name = words[0].split("\\.");
		// The first public static method with that name and argument count is used.
		for (Method method : Class.forName("com.zenvenor.library." + name[0]).getMethods()) {
			if (method.getName().equals(name[1]) && Modifier.isStatic(method.getModifiers())
					&& method.getParameterCount() == words.length - 1) {
				Object[] args = new Object[words.length - 1];
				for (int i = 0; i < args.length; i++) {
					// Splitting on whitespace cannot give an empty word, so "" in the script
					// stands for one.
					String word = words[i + 1].equals("\"\"") ? "" : words[i + 1];
					// int parameters are parsed, so a word that is not a number throws; every
					// other parameter gets the word as a String.
					args[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.valueOf(word) : word;
				}
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(words[0]);
	}

	/** Lets HTTP answers and posted and delayed messages (up to 6 s) run, with what they start. */
	static void settle() throws Exception {
		// 60 steps of 100 ms give 6 s of looper time.
		for (int i = 0; i < 60; i++) {
			step();
		}
	}

	/**
	 * Idles the main looper 100 ms, fires due alarms (by the wall clock, as the code sets them)
	 * and opens the activities and runs the services that were started, as the system would.
	 */
	static void step() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The real sleep lets HTTP threads answer and moves the wall clock the alarms are compared
		// with.
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Checked against the wall clock, not looper time, since the code sets its alarms from
			// it.
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
				alarms.fireAlarm(alarm);
			}
		}
		// Only one started activity and one started service are handled per step; the rest wait
		// for later steps.
		Intent intent = shadowOf(app).getNextStartedActivity();
		// An intent without a component, such as a browser ACTION_VIEW, is taken off but not
		// opened.
		if (intent != null && intent.getComponent() != null) {
			System.out.println("activity: " + intent);
			opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		}
		intent = shadowOf(app).getNextStartedService();
		if (intent != null) {
			String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			// Flags 0 and startId 1 on every start.
			Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
