package com.zenvenor.quanminsifu360;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.server.GameServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Launches the game on fresh AFSDK state before each test, as Play does, with its server. */
@RunWith(RobolectricTestRunner.class)
public abstract class Game {
	/**
	 * Used by tests to drive the activity lifecycle and to get the activity.
	 */
	ActivityController<AppActivity> game;

	@Before
	public void launch() throws Exception {
		clear(AFSDK.class, "mInstance");
		clear(Cocos2dxSupportClass.class, "mAlarm");
		AFSDK.jsonObject = new JSONObject();
		// Tests run with the SDK attached unless a test sets this to false.
		AFSDK.isAttachSDK = true;
		Matrix.resetAnswers();
		// Must be set before setup, because the launch reads the device id.
		shadowOf((TelephonyManager) Play.context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		game = Robolectric.buildActivity(AppActivity.class).setup();
		// Started after setup, because the URLs exist in the global values only once the launch
		// has read them.
		GameServer.start(AFSDK.globalGetValue("Client_Url"), AFSDK.globalGetValue("Send_Imei_Url"));
		Play.step();
	}

	/** Robolectric keeps static state between tests, but each test has a new application. */
	static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	@After
	public void releaseWakeLock() {
		// Releases the wake lock taken at launch, even when the test never destroyed the activity.
		Cocos2dxSupportClass.supportClassDestroy();
	}

	static void login() throws Exception {
		AFSDK.AF_Init();
		AFSDK.AF_Login();
		settleUntil(() -> !AFSDK.globalGetValue("Game_Role_Is_Child").isEmpty());
	}

	static void settleUntil(BooleanSupplier done) throws Exception {
		// Allows up to 1000 steps, about 100 s of looper time. If done never holds, it returns
		// silently and the next assertion reports the failure.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Play.step();
		}
	}

	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** What the game's Lua got last, or "". */
	static String lua() {
		List<String> messages = logs("Lua");
		return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
	}
}
