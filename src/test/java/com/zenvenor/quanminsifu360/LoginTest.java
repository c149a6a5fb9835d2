package com.zenvenor.quanminsifu360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.sdk.SDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Game {
	@Test
	public void loginChecksTheTokenWithTheServerAndShowsTheFloat() throws Exception {
		login();
		// Skips the two characters before the JSON in the Lua message.
		JSONObject result = new JSONObject(lua().substring(2));
		String uid = AFSDK.globalGetValue("Game_Sdk_Uid");
		assertEquals("LOGINRESULT", result.getString("key"));
		assertEquals("true", result.getString("LOGINRESULT"));
		assertEquals("12", result.getString("Sdk"));
		assertEquals(uid, result.getString("Game_Sdk_Uid"));
		// For a uid "abc", the used uid would be "12_abc": the Sdk value, an underscore, then the
		// uid.
		assertEquals("12_" + uid, AFSDK.globalGetValue("Game_Used_Uid"));
		// The fourth Matrix entry is the execute call with function code 2053.
		assertTrue(logs("Matrix").get(3).startsWith("execute function_code=2053"));
		// The default 2052 answer has status 2, which gives "100".
		assertEquals("100", AFSDK.globalGetValue("Game_Role_Is_Child"));
	}

	@Test
	public void antiAddictionStatusSetsIsChild() throws Exception {
		// Status 0 maps to "1", status 1 to "0", and status 2 to "100".
		String[] isChild = {"1", "0", "100"};
		for (int status = 0; status < 3; status++) {
			Matrix.answers.put(2052, "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":" + status + "}]}}");
			// Cleared so that login()'s wait for a non-empty value ends only on this round's
			// answer.
			AFSDK.globalSetValue("Game_Role_Is_Child", "");
			login();
			assertEquals(isChild[status], AFSDK.globalGetValue("Game_Role_Is_Child"));
		}
	}

	@Test
	public void aTokenTheServerRefusesFailsLoginAndSession() throws Exception {
		Matrix.answers.put(257, "{\"data\":{\"access_token\":\"\"}}");
		AFSDK.AF_Init();
		AFSDK.AF_Login();
		settleUntil(() -> !lua().isEmpty());
		assertEquals("false", new JSONObject(lua().substring(2)).getString("LOGINRESULT"));
		// No uid is stored, and the session check below then reports false.
		assertEquals("", AFSDK.globalGetValue("Game_Sdk_Uid"));
		AFSDK.AF_CheckSessionValid();
		settleUntil(() -> lua().contains("SESSIONRESULT"));
		assertEquals("false", new JSONObject(lua().substring(2)).getString("SESSIONRESULT"));
	}

	@Test
	public void anHttpFailureSendsLoginResultWithoutAUid() throws Exception {
		// The server answers this path with plain text instead of the expected reply.
		AFSDK.globalSetValue("Client_Url", "http://127.0.0.1:18631/down");
		AFSDK.AF_Init();
		AFSDK.AF_Login();
		settleUntil(() -> !lua().isEmpty());
		assertEquals("LOGINRESULT", new JSONObject(lua().substring(2)).getString("key"));
		assertFalse(lua().contains("Game_Sdk_Uid"));
		// The toast says that sdk or sdk_uid is empty.
		assertEquals("!!! sdk 或 sdk_uid 为空，请检查", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sessionCheckAsksTheServerAndAFailureGivesFalse() throws Exception {
		login();
		AFSDK.AF_CheckSessionValid();
		settleUntil(() -> lua().contains("SESSIONRESULT"));
		assertEquals("true", new JSONObject(lua().substring(2)).getString("SESSIONRESULT"));
		AFSDK.globalSetValue("Client_Url", "http://127.0.0.1:18631/down");
		AFSDK.AF_CheckSessionValid();
		// Waits for "false" specifically, because the earlier "true" SESSIONRESULT stays the last
		// Lua message until the new answer arrives.
		settleUntil(() -> lua().contains("\"SESSIONRESULT\":\"false\""));
		assertEquals("false", new JSONObject(lua().substring(2)).getString("SESSIONRESULT"));
	}

	@Test
	public void switchAccountLogsInAgainAndTheSdkCallbackTellsLua() throws Exception {
		login();
		String uid = AFSDK.globalGetValue("Game_Sdk_Uid");
		AFSDK.AF_SwitchAccount();
		// AF_SwitchAccount clears the used uid at once, before any answer.
		assertEquals("", AFSDK.globalGetValue("Game_Used_Uid"));
		settleUntil(() -> !AFSDK.globalGetValue("Game_Used_Uid").isEmpty());
		assertNotEquals(uid, AFSDK.globalGetValue("Game_Sdk_Uid"));
		assertEquals(AFSDK.globalGetValue("Game_Sdk_Uid"), new JSONObject(lua().substring(2)).getString("Game_Sdk_Uid"));
		// Calls the SDK callback directly with code 258, as the SDK would.
		SDK.mSDKCallback.execute(game.get(), 258, "");
		settleUntil(() -> lua().contains("ToGame_ChangeAccount"));
		assertTrue(lua().contains("\"key\":\"ToGame_ChangeAccount\""));
	}

	@Test
	public void withoutAnSdkTheNameDialogSavesAndSendsANameAndAsksAgainForAnEmptyOne() throws Exception {
		AFSDK.isAttachSDK = false;
		AFSDK.AF_SwitchAccount();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With the field empty, a toast reports that the username is empty, and a new dialog
		// opens.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Play.step();
		assertEquals("用户名为空。", ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, again);
		((EditText) shadowOf(again).getView()).setText(" tester ");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Play.step();
		assertEquals("LOGINRESULT", new JSONObject(lua().substring(2)).getString("key"));
		assertEquals("tester", AFSDK.globalGetValue("Game_Sdk_Uid"));
		assertEquals("tester", game.get().getSharedPreferences("user", Context.MODE_PRIVATE).getString("username", ""));
		Cocos2dxSupportClass.supportLoginView();
		Play.step();
		// The next login view is pre-filled with the saved name.
		assertEquals("tester", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
	}

	@Test
	public void realNameCheckAfterLoginTellsLuaTheState() throws Exception {
		login();
		AFSDK.AF_CheckAuthenticate();
		settleUntil(() -> lua().contains("ToGame_AuthenticeState"));
		assertEquals("ToGame_AuthenticeState", new JSONObject(lua().substring(2)).getString("key"));
		// The last Matrix entry is the real-name call 260 carrying the logged-in uid.
		String check = logs("Matrix").get(logs("Matrix").size() - 1);
		assertTrue(check.startsWith("invokeActivity function_code=260"));
		assertTrue(check.contains("qihoo_user_id=" + AFSDK.globalGetValue("Game_Sdk_Uid")));
	}
}
