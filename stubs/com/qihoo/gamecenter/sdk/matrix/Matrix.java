package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the channel's login and payment SDK. It logs each call under tag "Matrix" and
 * answers execute / invokeActivity on the main looper by the intent's function_code, from answers.
 * Login (257, 258) answers a fresh access_token unless answers holds one; pay (1025) answers
 * unpaid unless a test's own call changes it.
 */
public class Matrix {
	private static final String TAG = "Matrix";
	public static final Map<Integer, String> answers = new HashMap<Integer, String>();

	static {
		resetAnswers();
	}

	public static void resetAnswers() {
		answers.clear();
		answers.put(1025, "{\"error_code\":1,\"error_msg\":\"未支付\"}");
		answers.put(2050, "{\"which\":0}");
		answers.put(2052, "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":2}]}}");
	}

	public static void initInApplication(Context context) {
		Log.d(TAG, "initInApplication");
	}

	public static void setActivity(Activity activity, CPCallBackMgr.MatrixCallBack callBack, boolean b) {
		Log.d(TAG, "setActivity " + b);
	}

	public static void execute(Activity activity, Intent intent, IDispatcherCallback callback) {
		answer("execute", intent, callback);
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		answer("invokeActivity", intent, callback);
	}

	private static void answer(String call, Intent intent, final IDispatcherCallback callback) {
		int code = intent.getIntExtra("function_code", 0);
		Log.d(TAG, call + " function_code=" + code + " " + intent.getExtras());
		String answer = answers.get(code);
		if (answer == null && (code == 257 || code == 258)) {
			answer = "{\"data\":{\"access_token\":\"" + UUID.randomUUID() + "\"}}";
		}
		final String result = answer == null ? "{}" : answer;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onFinished(result);
			}
		});
	}

	public static void statEventInfo(Context context, HashMap<String, Object> map) {
		Log.d(TAG, "statEventInfo " + map);
	}

	public static void destroy(Context context) {
		Log.d(TAG, "destroy");
	}

	public static void onStart(Activity activity) {
		Log.d(TAG, "onStart");
	}

	public static void onResume(Activity activity) {
		Log.d(TAG, "onResume");
	}

	public static void onPause(Activity activity) {
		Log.d(TAG, "onPause");
	}

	public static void onStop(Activity activity) {
		Log.d(TAG, "onStop");
	}

	public static void onRestart(Activity activity) {
		Log.d(TAG, "onRestart");
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}

	public static void onNewIntent(Activity activity, Intent intent) {
		Log.d(TAG, "onNewIntent " + intent);
	}
}
