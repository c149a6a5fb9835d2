/*
 * Connects a Cocos2d-x game's Lua side to Android services, the AFSDK value store and a payment
 * SDK, all through static state. supportClassInit must run first: it stores the Activity context,
 * creates the alarm manager, the alarm list and a wake lock, then records the version and a device
 * id in AFSDK. Later calls use that context to reach the UI thread, the GL thread and system
 * services. Charge requests fetch an order id over HTTP before handing off to the SDK. Scheduled
 * notifications are kept in a list so they can all be cancelled together.
 */
package com.zenvenor.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zenvenor.sdk.SDK;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Cocos2dxSupportClass {

	/**
	 * Must be a Cocos2dxActivity, because later code casts it to Activity and to Cocos2dxActivity;
	 * only setContext assigns it.
	 */
	private static Context mContext;
	private static AlarmManager mAlarm;
	private static PowerManager.WakeLock mLock;
	/**
	 * Holds every PendingIntent handed to the alarm manager so supportStopPush can cancel them;
	 * its size also sets each new intent's request code.
	 */
	private static List<PendingIntent> mPendingList;
	private static String VERSION_DEFAULT =  "1.0.0";
	/**
	 * Volatile because supportGameCharge sets it on the caller's thread while the HTTP callbacks
	 * and chargeAction clear it.
	 */
	private static volatile boolean isGettingCpid = false;
	private static void setContext(Context context) {
		if (context == null)
			throw new RuntimeException("context is null");
		mContext = context;
	}

	/**
	 * Each create step only builds its object when the field is still null, so calling init again
	 * keeps the existing alarm manager, list and lock.
	 */
	private static void initInstance() {
		createAlarmManager();
		createPendingList();
		createWakeLock();
	}

	private static void createAlarmManager() {
		if (mAlarm == null)
			mAlarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}

	private static void createPendingList() {
		if (mPendingList == null)
			mPendingList = new ArrayList<PendingIntent>();
	}
	
	/**
	 * The lock is acquired as soon as it is created and stays held until supportClassDestroy
	 * releases it and clears the field, which lets a later init create a new one.
	 */
	private static void createWakeLock() {
		if (mLock == null) {
			mLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "lock");
			mLock.acquire();
		}
	}

	private static void initData() {
		setVersionData();
		setUuidData();
	}

	/**
	 * Stores the app's versionName under "Version", or "1.0.0" when the package lookup throws.
	 */
	private static final void setVersionData() {
		String currentVersion = VERSION_DEFAULT;
		try {			
			PackageInfo info=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0);
			currentVersion = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		AFSDK.getInstance().setValue("Version", currentVersion);
	}
	
	// Prefers ANDROID_ID, then the telephony device id, then a random UUID
	private static void setUuidData() {
		String uuid = null;
		try {
			uuid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {

		}
		// An empty ANDROID_ID, or one equal to this listed value, is discarded so the telephony
		// device id is tried next.
		if (StringUtil.isEmpty(uuid) || "9774d56d682e549c".equals(uuid)) {
			uuid = null;
			try {
				TelephonyManager phone = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				uuid = phone.getDeviceId();
			} catch (Exception e) {

			}
		}
		if (StringUtil.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
		}
		AFSDK.getInstance().setValue("uuid", uuid);
	}
	
    /**
     * Performs the same lookup as setVersionData but returns the name instead of storing it.
     */
    public static String supportGetVersion(){
    	String currentVersion = VERSION_DEFAULT;
    	try{
    		PackageInfo info=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0);
    		currentVersion = info.versionName;
    	} catch(Exception e){
    		e.printStackTrace();
    	}
	    return currentVersion;
    }
	
	/**
	 * Works only while mContext is an Activity; any other Context fails the cast.
	 */
	private static void runOnUiThread(Runnable runnable) {
		((Activity) mContext).runOnUiThread(runnable);
	}

	/**
	 * Shows a cancelable spinner, builds the order parameters and sends a GET to Client_Url +
	 * "/getcpid". Every exit path dismisses the spinner and clears isGettingCpid, so another
	 * charge can then start.
	 */
	private static void chargeAction(){
		final ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在获取订单号");
		progressDialog.setIndeterminate(false); 
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		String clientUrl = AFSDK.getInstance().getValue("Client_Url");
		// Concatenation turns a missing Client_Url into the text "null" instead of throwing.
		String url = clientUrl + "/getcpid";
		RequestParams	params;
		try {
			params = getConfigureParams();
		} catch (NumberFormatException e) {
			AFSDK.getInstance().ToastMessage("订单获取失败");
			progressDialog.dismiss();
			isGettingCpid = false;
			return;
		}
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject resObj) {
				try {
					// A status other than 1 raises no message; the finally block only closes the
					// spinner and clears the flag.
					if(resObj.getInt("status") == 1){			
						String orderid = resObj.getJSONObject("data").getString("orderid");
						AFSDK.getInstance().setValue("Game_Charge_Cpid", orderid);
						// The order id is stored before the SDK reads the response, so AF_Charge
						// can find Game_Charge_Cpid.
						SDK.getChargeCoinParams(resObj);
						AFSDK.AF_Charge();					
					}
				} catch (JSONException e) {
					AFSDK.getInstance().ToastMessage("订单获取失败");
				}finally {
					progressDialog.dismiss();
					isGettingCpid = false;					
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				AFSDK.getInstance().ToastMessage("订单获取失败");
				progressDialog.dismiss();
				isGettingCpid = false;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Sends a non-JSON failure body to the JSON failure handler with a null object, so
				// both failure kinds show the same toast and run the same cleanup.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		};
		HttpUtil.get(url, params, handler);
	}
	
	/**
	 * Reads the role, server and charge values from AFSDK, and also passes the finished params to
	 * SDK.setChargeCoinParams before returning them.
	 */
	private static RequestParams getConfigureParams() {
		RequestParams params = new RequestParams();		
		params.add("platform", "android");
		String identityName = AFSDK.getInstance().getValue("Game_Role_Name");
		params.add("identityName", identityName);
		String serverId = AFSDK.getInstance().getValue("Game_Server_Id");
		params.add("serverid", serverId);
		String identityId = AFSDK.getInstance().getValue("Game_Role_Identityid");
		params.add("identityId", identityId);
					
		String payType = AFSDK.getInstance().getValue("Game_Charge_Type");
		// An empty or missing pay type is sent as "0".
		if(TextUtils.isEmpty(payType)){payType = "0";}
		params.add("payType", payType);	
					
		// amount is money times Rate, truncated to an int. For example, 6.99 * 10 = 69.9 becomes
		// 69. A missing or non-numeric value makes Double.valueOf throw before any request is
		// sent, and chargeAction then fails the order.
		String coinNum = String.valueOf((int)(Double.valueOf( AFSDK.getInstance().getValue("Game_Charge_Money")) * Double.valueOf(AFSDK.getInstance().getValue("Rate"))));		
		params.add("amount", coinNum);
		
		params.add("qdcode1", AFSDK.getInstance().getValue("qdCode1"));
		params.add("qdcode2", AFSDK.getInstance().getValue("qdCode2"));
		
		SDK.setChargeCoinParams(params);
	
		return params;
	}
	
	/**
	 * The request code is the list size before the new intent is added: the first alarm gets 0,
	 * the second 1. FLAG_UPDATE_CURRENT updates the extras of an existing matching intent instead
	 * of creating another.
	 */
	private final static PendingIntent getPendingIntent(String msg) {
		Intent intent = new Intent();
		intent.setPackage(mContext.getPackageName());
		intent.setAction("com.zenvenor.library.Cocos2dxSupportService");
		intent.putExtra("info", msg);
		intent.putExtra("type", 1001);
		PendingIntent pIntent = PendingIntent.getService(mContext.getApplicationContext(), mPendingList.size(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pIntent;
	}

	/**
	 * The context must be set first, because initInstance and initData both read mContext.
	 */
	public static void supportClassInit(Context context) {
		setContext(context);
		initInstance();
		initData();
	}

	public static final void supportClassDestroy() {
		if (mLock != null) {
			mLock.release();
			mLock = null;
		}
	}

	public static final Context supportGetContext() {
		if (mContext == null)
			throw new RuntimeException("context is null");
		return mContext;
	}

	/**
	 * Checks INITRESULT in the shared AFSDK.jsonObject first. When the key is missing, getString
	 * throws, initResult stays null and the json goes to the Lua callback on the GL thread.
	 */
	public static final void supportReturnResult(final int functionID, final String json) {
		String initResult = null;
		try {
			initResult = AFSDK.jsonObject.getString("INITRESULT");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (initResult != null) {
			if ("true".equals(initResult)) {	
			   	// "true" closes the support activity after 500 ms.
			   	Cocos2dxSupportActivity.finishActivityDelay(500);
				System.out.println("!!!INITRESULT/true");
				try {
					// With INITFINISH stored, neither branch matches again, so later results reach
					// Lua.
					AFSDK.jsonObject.put("INITRESULT", "INITFINISH");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			} else if ("false".equals(initResult)) {
			   	AFSDK.getInstance().ToastMessage("SDK初始化失败, 重试");
				System.out.println("!!!INITRESULT/false");
				// "false" retries SDK initialisation, and nothing is sent to Lua.
				AFSDK.AF_Init();
				return;
			}
		}
		((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {			
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionID, json);
			}
		});
	}

	/**
	 * Uses the real SDK login when AFSDK.isAttachSDK is set, otherwise the local username dialog;
	 * both run on the UI thread.
	 */
	public static void supportLoginView() {
		if (AFSDK.isAttachSDK) {
			runOnUiThread(new Runnable() {
				public void run() {
					AFSDK.AF_Login();
				}								
			});
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					testLoginDialog();
				}								
			});
			
		}

	}

	public static final void supportWebviewActivity(String url) {
		Cocos2dxSupportActivity.createWebViewActivity(mContext, url);
	}

	public static final void supportUpdate(String ver, String url, String info) {
		// An empty url does nothing; a null url throws here.
		if(url.length() != 0){
			Cocos2dxSupportActivity.createUpdateActivity(supportGetContext(),ver, url, info);
		}
	}

	public static final void supportGameCharge() {
		// Blocks a second order request while one is in flight. chargeAction clears the flag when
		// the order fails or its request ends.
		if(!isGettingCpid){
			isGettingCpid = true;
			runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					chargeAction();
				}				
			});
		}

	}

	/**
	 * Sets the key to ToGame_GetLocalNotificationData and sends the whole shared object through
	 * supportReturnResult, so the INITRESULT checks apply to it too.
	 */
	public static void supportStartPush() {
		try {
			AFSDK.jsonObject.put("key", "ToGame_GetLocalNotificationData");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxSupportClass.supportReturnResult(AFSDK.functionID, AFSDK.jsonObject.toString());
	}

	/**
	 * Cancels each stored alarm but leaves the list unchanged, so later request codes keep
	 * counting from its size.
	 */
	public static void supportStopPush() {
		for (PendingIntent pi : mPendingList) {
			mAlarm.cancel(pi);
		}
	}

	/**
	 * time is in seconds from now, e.g. "60" gives now + 60000 ms. The alarm then repeats every
	 * 604,800,000 ms (seven days), a product that still fits in an int. A non-numeric time throws
	 * NumberFormatException.
	 */
	public static final void supportSetOnTimePush(String time, String msg) {
		long delay = System.currentTimeMillis() + Long.parseLong(time) * 1000L;
		final PendingIntent pi = getPendingIntent(msg);
		mAlarm.cancel(pi);
		mPendingList.add(pi);
		mAlarm.setRepeating(AlarmManager.RTC_WAKEUP, delay, 1000 * 60 * 60 * 24 * 7, pi);
	}

	/**
	 * Schedules a single alarm with the same seconds-from-now delay and adds it to the list.
	 */
	public static final void supportSetCountPush(String time, String msg) {
		long delay = System.currentTimeMillis() + Long.parseLong(time) * 1000L;
		final PendingIntent pi = getPendingIntent(msg);
		mAlarm.cancel(pi);
		mPendingList.add(pi);
		mAlarm.set(AlarmManager.RTC_WAKEUP, delay, pi);
	}

	/**
	 * Runs only above HONEYCOMB, and sets the immersive full-screen flags only when they differ
	 * from the current ones.
	 */
	public static final void supportSetImmersive(Activity activity) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			final View decorView = activity.getWindow().getDecorView();
			int currentFlags = decorView.getSystemUiVisibility();
			int newFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			if (currentFlags != newFlags) {
				decorView.setSystemUiVisibility(newFlags);
			}
		}
	}

	/**
	 * Fills the field with the last saved name from the "user" preferences. An empty entry shows a
	 * toast and opens the dialog again.
	 */
	private static void testLoginDialog() {		
		final SharedPreferences sp = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
		final EditText editText = new EditText(mContext);
		editText.setText(sp.getString("username", ""));
		// HOLO_DARK above HONEYCOMB, DEVICE_DEFAULT_DARK otherwise.
		int theme = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, theme);
		builder.setTitle("用户名").setView(editText);

		builder.setPositiveButton("登陆", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String user = editText.getText().toString().trim();
				if ("".equals(user)) {
					AFSDK.getInstance().ToastMessage("用户名为空。");
					dialog.dismiss();
					testLoginDialog();
				} else {
					AFSDK.getInstance().setValue("Game_Sdk_Uid", user);
					try {
						AFSDK.jsonObject.put("key", "LOGINRESULT");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The json is built before posting, so the GL-thread runnable sends this
					// LOGINRESULT snapshot.
					final String json = AFSDK.jsonObject.toString();
					((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(AFSDK.functionID, json);
						}
					});
					// The name is saved once the result is posted to Lua. It then pre-fills the
					// next dialog.
					sp.edit().putString("username", user).commit();
					dialog.dismiss();
				}

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
