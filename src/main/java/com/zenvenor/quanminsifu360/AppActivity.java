/*
 * Calls super first in each override, then tells the AFSDK singleton. Setup runs the support class
 * before AFSDK receives the activity, and onDestroy reverses that by notifying AFSDK before
 * destroying the support class. Focus gain also reapplies immersive mode, and the flash screen
 * runs only when a static flag is set.
 */
package com.zenvenor.quanminsifu360;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.sdk.SDK;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: starts the support class and AFSDK, and hands its lifecycle on to them.
 */
public class AppActivity extends Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxSupportClass.supportClassInit(this);
		AFSDK.getInstance().mainActivityContext(this);
		// A static flag read once, at creation; the flash screen does not run if the flag is set
		// later.
		if (SDK.isRunFlashScreen) {
			SDK.runBaiduFlashScreen(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AFSDK.getInstance().Android_OnStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AFSDK.getInstance().Android_OnRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AFSDK.getInstance().Android_OnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AFSDK.getInstance().Android_OnPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AFSDK.getInstance().Android_OnStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AFSDK.getInstance().Android_OnDestroy();
		Cocos2dxSupportClass.supportClassDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AFSDK.getInstance().Android_OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AFSDK.getInstance().Android_OnNewIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Reapplied each time the window regains focus, because system UI flags can be lost
			// while another window has focus.
			Cocos2dxSupportClass.supportSetImmersive(this);
			AFSDK.getInstance().Android_GetFocus();
		} else {
			AFSDK.getInstance().Android_LostFocus();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AFSDK.getInstance().Android_OnConfigurationChanged();
	}
}
