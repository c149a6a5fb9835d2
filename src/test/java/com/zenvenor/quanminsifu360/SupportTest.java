package com.zenvenor.quanminsifu360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SupportTest extends Game {
	@Test
	public void roleEventsReachTheSdkAndEnterGameReportsTheDevice() throws Exception {
		login();
		AFSDK.globalSetValue("Game_Role_Name", "侠客");
		AFSDK.globalSetValue("Game_Role_Level", "12");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The server's answer is only printed, so System.out is captured; the finally block
		// restores it for later tests.
		System.setOut(new PrintStream(printed, true));
		try {
			AFSDK.AF_OnRoleCreate();
			AFSDK.AF_OnEnterGame();
			AFSDK.AF_OnRoleLevelUp();
			settleUntil(() -> printed.toString().contains("!!! response="));
		} finally {
			System.setOut(out);
		}
		// The answer state 1 shows the device report succeeded.
		assertTrue(printed.toString().contains("!!! response={\"state\":1}"));
		String[] types = {"createRole", "enterServer", "levelUp"};
		List<String> events = logs("Matrix");
		// Keeps only the role events, in call order: create, enter, level up.
		events.removeIf(log -> !log.startsWith("statEventInfo"));
		for (int i = 0; i < 3; i++) {
			assertTrue(events.get(i).contains("type=" + types[i]));
			assertTrue(events.get(i).contains("rolename=侠客"));
			assertTrue(events.get(i).contains("rolelevel=12"));
		}
	}

	@Test
	public void userCentreShowsAToast() throws Exception {
		AFSDK.AF_EnterUserCenter();
		Play.step();
		// The toast asks the player to use the float instead.
		assertEquals("请通过浮标进行操作", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quitAnsweredZeroKeepsTheGameAndWithoutAnSdkTheGameAsks() throws Exception {
		AFSDK.AF_Init();
		AFSDK.AF_QuitDialog();
		Play.settle();
		// Index 2 comes after initInApplication and setActivity.
		assertTrue(logs("Matrix").get(2).startsWith("invokeActivity function_code=2050"));
		// The default 2050 answer is which 0, so the game keeps running.
		assertFalse(game.get().isFinishing());
		AFSDK.isAttachSDK = false;
		AFSDK.AF_QuitDialog();
		// Without the SDK, the game shows its own dialog with this title.
		assertEquals("温馨提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void pushesScheduleAlarmsThatShowTheirMessageUntilStopped() throws Exception {
		long now = System.currentTimeMillis();
		Cocos2dxSupportClass.supportSetOnTimePush("60", "每周活动开始了");
		Cocos2dxSupportClass.supportSetCountPush("1", "体力已满");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		assertEquals(0, scheduled.get(0).getIntervalMs());
		// The count push "1" fires once, at now+1000. The 500 ms tolerance covers the time between
		// reading now and scheduling.
		assertEquals(now + 1000, scheduled.get(0).getTriggerAtMs(), 500);
		// The on-time push "60" first fires at now+60000 and repeats weekly: 604800000 = 7 × 24 ×
		// 3600 × 1000 ms.
		assertEquals(604800000, scheduled.get(1).getIntervalMs());
		assertEquals(now + 60000, scheduled.get(1).getTriggerAtMs(), 500);
		// PendingIntents that differ only in extras match and replace each other, so the request
		// codes must differ.
		assertNotEquals(shadowOf(scheduled.get(0).operation).getRequestCode(), shadowOf(scheduled.get(1).operation).getRequestCode());
		// The 1 s alarm fires within a few steps and starts the support service, which posts the
		// notification.
		settleUntil(() -> !Play.notifications().isEmpty());
		assertEquals("体力已满", Play.notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		Cocos2dxSupportClass.supportStopPush();
		assertEquals(0, alarms.getScheduledAlarms().size());
		Cocos2dxSupportClass.supportStartPush();
		Play.step();
		// Starting push again asks Lua for its local notification data.
		assertTrue(lua().contains("\"key\":\"ToGame_GetLocalNotificationData\""));
	}

	@Test
	public void webPageAndUpdateOpenWithTheirUrlAndAnEmptyUpdateUrlOpensNothing() throws Exception {
		Cocos2dxSupportClass.supportWebviewActivity("http://127.0.0.1:18631/notice");
		Play.step();
		// The content view's first child is the WebView.
		WebView page = (WebView) ((ViewGroup) Play.opened.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1:18631/notice", shadowOf(page).getLastLoadedUrl());
		Cocos2dxSupportClass.supportUpdate("1.0.2", "http://127.0.0.1:18631/game.apk", "修复若干问题");
		Play.step();
		ViewGroup update = (ViewGroup) ((ViewGroup) Play.opened.findViewById(android.R.id.content)).getChildAt(0);
		// Child 0 is the text and child 1 is the update button.
		update.getChildAt(1).performClick();
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:18631/game.apk", browser.getDataString());
		// Cleared so that any activity opened by the next step would show up here.
		Play.opened = null;
		Cocos2dxSupportClass.supportUpdate("1.0.2", "", "修复若干问题");
		Play.step();
		assertNull(Play.opened);
		assertEquals("1.0.1", Cocos2dxSupportClass.supportGetVersion());
		game.get().onWindowFocusChanged(true);
		assertTrue((game.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
	}
}
