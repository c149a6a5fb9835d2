package com.zenvenor.quanminsifu360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class AppActivityTest extends Game {
	@Test
	public void startReadsAppInfoSetsTheDeviceValuesAndRegistersTheSdk() {
		assertEquals("12", AFSDK.globalGetValue("Sdk"));
		assertEquals("Android_12", AFSDK.globalGetValue("Channel"));
		assertEquals("cocos2dx", AFSDK.globalGetValue("Platform"));
		assertEquals("1.0.1", AFSDK.globalGetValue("Version"));
		assertEquals("landscape", AFSDK.globalGetValue("Custom_Orientation"));
		// The uuid varies between runs, so only its presence is checked.
		assertFalse(AFSDK.globalGetValue("uuid").isEmpty());
		assertNotEquals("0", AFSDK.globalGetValue("Device_Memory_Size"));
		assertEquals("SDK_Init", AFSDK.globalGetValue("Fun_Init"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// No setActivity entry is logged yet, because AF_Init has not run.
		assertEquals("[initInApplication]", logs("Matrix").toString());
	}

	@Test
	public void destroyReleasesTheWakeLock() {
		// The controller needs pause and stop before destroy, and destroy ends in
		// supportClassDestroy.
		game.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void appInfoKeysAndValuesAreTrimmedAndARepeatedKeyKeepsItsLastValue() throws Exception {
		// The constructor and addAssetPath are hidden framework API, hence reflection. This builds
		// assets over a separate test package.
		final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, new File("target/test-assets.ap_").getAbsolutePath());
		// Giving AFSDK a context whose assets come from that package makes it read the info again,
		// so Sdk and Rate take the values from that package.
		AFSDK.getInstance().mainActivityContext(new ContextWrapper(game.get()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		});
		assertEquals("7", AFSDK.globalGetValue("Sdk"));
		assertEquals("8", AFSDK.globalGetValue("Rate"));
	}

	@Test
	public void luaValueStoreGivesEmptyForAMissingKey() {
		AFSDK.globalSetValue("Game_Role_Name", "侠客");
		assertEquals("侠客", AFSDK.globalGetValue("Game_Role_Name"));
		// A missing key gives "" rather than null, which is why other tests can call isEmpty on
		// any key.
		assertEquals("", AFSDK.globalGetValue("Game_Role_Missing"));
	}

	@Test
	public void initClosesTheSupportActivityAndFinishesWithoutCallingLua() throws Exception {
		Cocos2dxSupportClass.supportWebviewActivity("http://127.0.0.1:18631/notice");
		// Opens the started support activity and records it in Play.opened.
		Play.step();
		Activity page = Play.opened;
		AFSDK.globalInit("cocos2dx", 1);
		AFSDK.AF_Init();
		// Runs 6 s of delayed messages, enough for a delayed close of the page.
		Play.settle();
		assertTrue(page.isFinishing());
		assertEquals("INITFINISH", AFSDK.jsonObject.getString("INITRESULT"));
		// INITRESULT is written to the JSON object, yet nothing is logged under "Lua".
		assertEquals("", lua());
		assertTrue(logs("Matrix").contains("setActivity false"));
	}

	@Test
	public void lifecycleReachesTheSdkOnlyAfterInit() throws Exception {
		// Before AF_Init, these forwarded callbacks add no Matrix entries.
		game.pause().stop().restart().resume();
		assertEquals("[initInApplication]", logs("Matrix").toString());
		AFSDK.AF_Init();
		Play.step();
		game.pause().stop().restart().resume().newIntent(new Intent("again"));
		// Index 0 is initInApplication. restart() calls onRestart and then onStart, matching
		// Android's order.
		assertEquals(Arrays.asList("setActivity false", "onPause", "onStop", "onRestart", "onStart", "onResume"), logs("Matrix").subList(1, 7));
		// Compared by prefix, because Intent.toString adds more fields after the action.
		assertTrue(logs("Matrix").get(7).startsWith("onNewIntent Intent { act=again"));
	}

	@Test
	public void anUnregisteredFunctionDoesNothing() throws Exception {
		AFSDK.callStaticMethod("Fun_Unknown");
		Play.settle();
		assertEquals("[initInApplication]", logs("Matrix").toString());
		assertEquals("", lua());
	}
}
