/*
 * Bridges a Cocos2d-x game and a channel SDK class through a singleton that holds a synchronized
 * string map. The map is filled from an assets properties file and by game calls. Some of its
 * entries map logical names such as "Fun_Login" to static method names on SDK, which are invoked
 * by reflection on the main thread through a Handler. SDK outcomes come back as numeric messages
 * that update one shared static JSONObject and pass it to Cocos2dxSupportClass with functionID.
 * mainActivityContext must run first: it sets the context, loads settings and runs globalInit, and
 * most other paths dereference mContext.
 */
package com.zenvenor.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenvenor.sdk.SDK;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AFSDK {
	/**
	 * Marker line searched for in AppInfo.properties to find the settings block; also passed as
	 * the platform to globalInit.
	 */
	private static final String mPlatform = "cocos2dx";

	public static final String TAG = "Cocos2dx";
	
	/**
	 * Message code for a reflective call, kept apart from the result codes 1000–1010 and 2000
	 * handled in the same switch.
	 */
	private static final int CALL_FUN = 99999999;// 调用静态函数
	/**
	 * When false, account switching and the quit dialog use the built-in fallbacks instead of SDK
	 * methods.
	 */
	public static boolean isAttachSDK = true;
	private static AFSDK mInstance = null;
	
	/**
	 * Sent with every result to the game; set by globalInit, which mainActivityContext calls with
	 * 0.
	 */
	public static int functionID = 0; // java调用lua使用的；
	/**
	 * Shared by all results and never cleared: keys are only overwritten, so values such as "Sdk"
	 * from an earlier login stay in every later payload.
	 */
	public static JSONObject jsonObject = new JSONObject();// 向lua传值
	public static boolean DialogShowing = false;
	/**
	 * Cast to Activity in ToastMessage and AF_QuitDialog, so it must be an Activity.
	 */
	static Context mContext = null;

	/**
	 * Holds both configuration values and registrations of the form "Fun_X" -> name of a static
	 * method on SDK.
	 */
	private Map<String, String> mMaps = null;

	private AFSDK() {
		mMaps = Collections.synchronizedMap(new HashMap<String, String>());
	}

	// 单例模式
	public static AFSDK getInstance() {
		if (mInstance == null) {
			mInstance = new AFSDK();
		}
		return mInstance;
	}

	public void setValue(String key, String value) {
		mMaps.put(key, value);
	}

	/**
	 * Returns "" with a warning when the key is absent; a key stored with a null value returns
	 * null, since the wrapped HashMap accepts nulls.
	 */
	public String getValue(String key) {
		String ret = "";
		if (mMaps.containsKey(key) == false) {
			Log.w(TAG, "!!! NOT contains key: " + key);
			return ret;
		}
		ret = mMaps.get(key);
		return ret;
	}

	public boolean containsKey(String key) {
		return mMaps.containsKey(key);
	}

	public void deleteKey(String key) {
		mMaps.remove(key);
	}

	public void printAllValue() {
		for (Map.Entry<String, String> entry : mMaps.entrySet()) {
			Log.d(TAG, String.format("%s -> %s", entry.getKey(), entry.getValue()));
		}
	}


	/**
	 * All four send methods post to the main-looper handler, so SDK calls and results are
	 * processed on the UI thread in queue order.
	 */
	public void sendMessage(int nId, Bundle bundle) {
		Message msg = new Message();
		msg.what = nId;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public void sendMessageDelayed(int nId, Bundle bundle, long delayMillis) {
		Message msg = new Message();
		msg.what = nId;
		msg.setData(bundle);
		handler.sendMessageDelayed(msg, delayMillis);
	}

	public void sendEmptyMessage(int nId) {
		handler.sendEmptyMessage(nId);
	}

	public void sendEmptyMessageDelayed(int nId, long delayMillis) {
		handler.sendEmptyMessageDelayed(nId, delayMillis);
	}


	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int key = msg.what;
			Bundle bundle = msg.getData();
			switch (key) {
			case 2000: // 启动
				try {
					jsonObject.put("key", "ToGame_StartUp");
				} catch (JSONException e) {

				}
				// sendToGame ignores both arguments; the game always receives the whole jsonObject
				// as a string.
				sendToGame("ToGame_StartUp", "");
				break;
            case CALL_FUN:
                String methodName = bundle.getString("key");
                doCallStaticMethod(methodName);
                break;

            case 1000: // 1.初始化成功
                try {
                    jsonObject.put("key", "INITRESULT");
                    jsonObject.put("INITRESULT", "true");
                } catch (JSONException e) {
                }
                sendToGame("INITRESULT", "true");
                break;
            case 1001: // 2.初始化失败
                try {
                    jsonObject.put("key", "INITRESULT");
                    jsonObject.put("INITRESULT", "false");
                } catch (JSONException e) {
                }
                sendToGame("INITRESULT", "false");
                break;

            case 1002: // 3.登录成功，需要传入 sdk 和 sdk_uid
                // (1) 从内存中拿sdk 和 sdk_uid 信息
                String sdk = mMaps.get("Sdk");
                String sdk_uid = mMaps.get("Game_Sdk_Uid");
                // Both "Sdk" and "Game_Sdk_Uid" must be set before this message is sent. Otherwise
                // a toast is shown and the game receives LOGINRESULT "false" without a uid.
                if (!TextUtils.isEmpty(sdk) && !TextUtils.isEmpty(sdk_uid)) {
                    // Combined id stored for later use, e.g. Sdk "abc" and uid "123" give
                    // "abc_123".
                    mMaps.put("Game_Used_Uid", sdk + "_" + sdk_uid);
                    try {
                        jsonObject.put("Sdk", sdk);
                        jsonObject.put("Game_Sdk_Uid", sdk_uid);
                        jsonObject.put("key", "LOGINRESULT");
                        jsonObject.put("LOGINRESULT", "true");
                    } catch (JSONException e) {
                    }
                } else {
                    ToastMessage("!!! sdk 或 sdk_uid 为空，请检查");
                    try {
                        jsonObject.put("key", "LOGINRESULT");
                        jsonObject.put("LOGINRESULT", "false");
                        // Only this failure path removes a uid from the payload; the success
                        // path's "Sdk" stays.
                        jsonObject.remove("Game_Sdk_Uid");
                    } catch (JSONException e) {
                    }
                }
                // The payload's LOGINRESULT field, set by the branch above, carries the result;
                // the string arguments do not.
                sendToGame("LOGINRESULT", "LOGINRESULT");
                break;
            case 1003: // 4.登录失败
                try {
                    jsonObject.put("key", "LOGINRESULT");
                    jsonObject.put("LOGINRESULT", "false");
                } catch (JSONException e) {
                }
                sendToGame("LOGINRESULT", "false");
                break;

            case 1004: // 5.支付成功
                try {
                    jsonObject.put("key", "PAYRESULT");
                    jsonObject.put("PAYRESULT", "true");
                } catch (JSONException e) {
                }
                sendToGame("PAYRESULT", "true");
                break;
            case 1005: // 6.支付失败
                try {
                    jsonObject.put("key", "PAYRESULT");
                    jsonObject.put("PAYRESULT", "false");
                } catch (JSONException e) {
                }
                sendToGame("PAYRESULT", "false");
                break;
            case 1006: // 7.有效性验证成功
                try {
                    jsonObject.put("key", "SESSIONRESULT");
                    jsonObject.put("SESSIONRESULT", "true");
                } catch (JSONException e) {
                }
                sendToGame("SESSIONRESULT", "true");
                break;
            case 1007: // 8.有效性验证失败
                try {
                    jsonObject.put("key", "SESSIONRESULT");
                    jsonObject.put("SESSIONRESULT", "false");
                } catch (JSONException e) {
                }
                sendToGame("SESSIONRESULT", "false");
                break;

            case 1008: // 9.退出到登录界面
                // Clears the uids in the map only; jsonObject still holds the last Game_Sdk_Uid
                // sent on a successful login.
                getInstance().setValue("Game_Sdk_Uid", "");
                getInstance().setValue("Game_Used_Uid", "");
                try {
                    jsonObject.put("key", "BACKTOLOGIN");
                } catch (JSONException e) {
                }
                sendToGame("BACKTOLOGIN", "");
                break;
            case 1009: // 10.切换帐号
                try {
                    jsonObject.put("key", "ToGame_ChangeAccount");
                } catch (JSONException e) {
                }
                sendToGame("ToGame_ChangeAccount", "");
                break;

            case 1010: // 11.认证状态通知
                try {
                    jsonObject.put("key", "ToGame_AuthenticeState");
                } catch (JSONException e) {
                }
                sendToGame("ToGame_AuthenticeState", "");
                break;
			}
		}
	};

    /**
     * Delivers the current snapshot of jsonObject under functionID.
     */
    private static void sendToGame(String key, String value) {
        Cocos2dxSupportClass.supportReturnResult(functionID, jsonObject.toString());
    }

	/**
	 * Safe to call from any thread in the sense that the call is only queued; the reflective
	 * invoke happens later on the main thread.
	 */
	public static void callStaticMethod(String methodName) {
		Bundle bundle = new Bundle();
		bundle.putString("key", methodName);
		getInstance().sendMessage(CALL_FUN, bundle);
	}
	
	/**
	 * Unregistered names return silently. The lookup wants a no-argument method declared on SDK,
	 * and invoke(null) needs it to be static. Any lookup or invocation error, including one thrown
	 * inside the SDK method, is logged and swallowed.
	 */
	private void doCallStaticMethod(String methodName) {
		if (getInstance().containsKey(methodName) == false) {
			return ;
		}
		
		String fun = "";
		try {
			fun = getInstance().getValue(methodName);
			Method method = SDK.class.getDeclaredMethod(fun);
			method.invoke(null);
		} catch (Exception e) {
			Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + fun);
			e.printStackTrace();
		}
	}
	
	/**
	 * Expected layout: skip to the first line containing "cocos2dx", then to a line containing
	 * "{", then read key=value lines until one contains "}". The "{" line itself is never parsed,
	 * so a pair on it is lost. If the marker is missing, readLine returns null and the
	 * NullPointerException is caught and logged. A line without "=" makes substring throw and
	 * stops parsing, keeping the pairs already stored. Example: "  Sdk = abc " stores key "Sdk"
	 * with value "abc".
	 */
	private void readAppInfo() {
		AssetManager amAppInfo = mContext.getAssets();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(amAppInfo.open("AppInfo.properties")));
			String line = "";
			while (true) {
				line = br.readLine();
				if (line.contains(mPlatform)) {
					break;
				}
			}
            // 平台名所在行本身可能已含 "{"
            while (!line.contains("{")) {
                line = br.readLine();
            }
			while (true) {
				line = br.readLine();
				if (line.contains("}")) {
                    break;
                }
				String key = line.substring(0, line.indexOf("="));
				String value = line.substring(line.indexOf("=") + 1);
				getInstance().setValue(key.trim(), value.trim());
			}
			// The finally block closes the reader again, which also covers the exception path.
			br.close();
		} catch (Exception e) {
			Log.e(TAG, "!!! Exception e = " + e.toString());
			e.printStackTrace();
		} finally {
			try {
				if (br != null) br.close();
			} catch (Exception e) {
			}
		}
		
		// Runs even if parsing failed, so Device_Memory_Size is always set once this method is
		// called.
		getInstance().setValue("Device_Memory_Size", getDeviceMemory());
	}
	
    //--------------------------------------------------------------
    // 与lua交互API
	public static void globalSetValue(String key, String value) {
		getInstance().setValue(key, value);
	}
	
	public static String globalGetValue(String key) {
		return getInstance().getValue(key);
	}
    
	public Context getContext() {
		return mContext;
	}
	
	public void registerFunction(String functionRegisterName, String functionName) {
		getInstance().setValue(functionRegisterName, functionName);
	}
    
	public void ToastMessage(final String message) {
		if (mContext != null) {
			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	//--------------------------------------------------------------
	// 业务接口
	public static void globalInit(String platform, int ID){
		functionID = ID;
        getInstance().setValue("Platform", platform);
		
		// customize init
		String sdk = getInstance().getValue("Sdk");
		getInstance().setValue("Channel", "Android_" + sdk);
		getInstance().registerFunction("Fun_GlobalInit", "globalInit");
		callStaticMethod("Fun_GlobalInit");
	}


	public static void AF_Init() { // 初始化游戏
		// Android_OnCreate invokes its SDK method synchronously on the calling thread, before
		// Fun_Init, which is only queued.
		getInstance().Android_OnCreate(mContext);
		callStaticMethod("Fun_Init");
	}

	public static void AF_Login() { // 登录
		// 1.调用SDK登录API
		callStaticMethod("Fun_Login");
	}

	public static void AF_SwitchAccount() { // 切换账户
		if (isAttachSDK) {
			// 1.清空 内存中的sdk 和 sdk_uid
			getInstance().setValue("Game_Sdk_Uid", "");
			getInstance().setValue("Game_Used_Uid", "");
			// 2.调用SDK中的切换账户API
			callStaticMethod("Fun_SwitchAccount");
		} else {
            // Without an attached SDK, the game's own login view is shown instead.
            Cocos2dxSupportClass.supportLoginView();
		}
	}
	
	public static void AF_EnterUserCenter() { // 进入用户中心
		// 1.直接调用SDK中的进入用户中心API
		callStaticMethod("Fun_EnterUserCenter");
	}
	
	public static void AF_Charge() { // 充值
		// 1.调用SDK中的充值API
		callStaticMethod("Fun_Charge");
	}

	public static void AF_CheckSessionValid() { // session有效性调用
 		callStaticMethod("Fun_CheckSession");
	}

	public static void AF_CheckAuthenticate() { // 实名认证
		// 1.调用SDK的实名认证API
		callStaticMethod("Fun_CheckAuthenticate");
	}

	public static void AF_OnRoleCreate() { // 创角
		// 1.调用SDK中的创角API
		callStaticMethod("Fun_OnRoleCreate");
	}

	public static void AF_OnEnterGame() { // 进入游戏
		// 1.调用SDK中的进入游戏API
		callStaticMethod("Fun_OnEnterGame");
	}
	
	public static void AF_OnRoleLevelUp() { // 角色升级
		// 1.调用SDK中的角色升级API
		callStaticMethod("Fun_OnRoleLevelUp");
	} 
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public static void AF_QuitDialog() { // 弹出退出对话框
		// 1.调用SDK中的退出对话框API
		if (isAttachSDK) {
			callStaticMethod("Fun_QuitDialog");
		} else {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder;
					// The Holo light theme constructor is used only above API 11.
					if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB){
						builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
					} else {
						builder = new AlertDialog.Builder(mContext);
					} 
					builder.setTitle("温馨提示");
					Spanned msg = Html.fromHtml("<font color=blue> 退出游戏？</font>");
					builder.setMessage(msg);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setPositiveButton("确定", new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Ends the whole process immediately; no lifecycle callbacks follow.
							System.exit(0);
						}
					});
					builder.setNegativeButton("取消", new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					// Back and outside taps cannot dismiss the dialog; only the two buttons close
					// it.
					builder.setCancelable(false);
					builder.create().show();
				}
			});
		}
	}

	/**
	 * Order matters: the context must be set before readAppInfo uses getAssets, and settings must
	 * be loaded before globalInit reads "Sdk". Fun_Android_On_Create is registered last, so
	 * Android_OnCreate does nothing until this has run.
	 */
	public void mainActivityContext(Context context) {
        mContext = context;
        getInstance().readAppInfo();
        globalInit(mPlatform, 0);
        getInstance().registerFunction("Fun_Android_On_Create", "androidOnCreate");
    }
	
	/**
	 * The context argument is unused; the SDK method is looked up by the registered name alone.
	 */
	public void Android_OnCreate(Context context) {
		doCallStaticMethod("Fun_Android_On_Create");
	}

	public void Android_OnStart() {
		doCallStaticMethod("Fun_Android_On_Start");		
	}

	public void Android_OnRestart() {
		doCallStaticMethod("Fun_Android_On_Restart");		
	}

	public void Android_OnResume() {
		doCallStaticMethod("Fun_Android_On_Resume");		
	}

	public void Android_OnPause() {
		doCallStaticMethod("Fun_Android_On_Pause");		
	}

	public void Android_OnStop() {
		doCallStaticMethod("Fun_Android_On_Stop");		
	}

	public void Android_OnDestroy() {
		doCallStaticMethod("Fun_Android_On_Destroy");		
	}

	public void Android_GetFocus() {
		doCallStaticMethod("Fun_Android_Get_Focus");		
	}

	public void Android_LostFocus() {
		doCallStaticMethod("Fun_Android_Lost_Focus");		
	}

	public void Android_OnConfigurationChanged() {
		doCallStaticMethod("Fun_Android_On_Configuration_Changed");		
	}

	/**
	 * Same pattern as doCallStaticMethod, but the SDK method must take (int, int, Intent) exactly;
	 * primitive int.class does not match an Integer parameter.
	 */
	public void Android_OnActivityResult(int requestCode, int resultCode, Intent data) {
		String methodName = "Fun_Android_On_Activity_Result";
		if (getInstance().containsKey(methodName) == false) {
			return ;
		}
		
		String fun = "";
		try {
			fun = getInstance().getValue(methodName);
			Method method = SDK.class.getDeclaredMethod(fun, int.class, int.class, Intent.class);
			method.invoke(null, requestCode, resultCode, data);
		} catch (Exception e) {
			Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + fun);
			e.printStackTrace();
		}
	}

	public void Android_OnNewIntent(Intent intent){
		String methodName = "Fun_Android_On_New_Intent";
		if (getInstance().containsKey(methodName) == false) {
			return ;
		}
		
		String fun = "";
		try {
			fun = getInstance().getValue(methodName);
			// The registered SDK method must take a single Intent parameter.
			Method method = SDK.class.getDeclaredMethod(fun, Intent.class);
			method.invoke(null, intent);
		} catch (Exception e) {
			Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + fun);
			e.printStackTrace();
		}
	}

	/**
	 * Each signed digest byte is shifted to 0..255 and written as two lowercase hex digits, e.g.
	 * -1 -> 255 -> "ff" and 10 -> "0a", giving 32 characters. Returns "" if MD5 is unavailable.
	 * getBytes uses the platform default charset, so non-ASCII input hashes differently across
	 * charsets.
	 */
	public String getMD5(String val) {
		String str = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(val.getBytes());
			byte[] m = md5.digest();// 计算摘要
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < m.length; offset++) {
				int i = m[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
				str = buf.toString();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	public void sendImei() {

		// 获取渠道ID
		String channelId = getInstance().getValue("Sdk");
		// 获取服务器ID
		String serverid = getInstance().getValue("Game_Server_Id");
		
		String uid = getInstance().getValue("Game_Sdk_Uid");
		// Missing values become "" through getValue, e.g. channel "abc", server "7" and uid "123"
		// give "abc_7_123", while an absent server gives "abc__123".
		String identityId = channelId + "_" + serverid + "_" + uid;
		getInstance().getValue("Game_Sdk_Uid");
		getInstance().getValue("Game_Used_Uid");
		
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);   
		String imei = tm.getDeviceId();    	
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// 读取渠道信息
		String qdCode1 = getInstance().getValue("qdCode1");
		String qdCode2 = getInstance().getValue("qdCode2");

		// The sign covers identityId, uid and imei only; androidId, qdCode1/2 and serverid are
		// sent unsigned.
		String sign = getMD5(identityId + uid + imei);
		// 通知服务器
		String url = getInstance().getValue("Send_Imei_Url");

		RequestParams params = new RequestParams();
		params.put("identityId", identityId);
		params.put("uid", uid);
		params.put("imei", imei);
		params.put("androidId", androidId);
		params.put("qdCode1", qdCode1);
		params.put("qdCode2", qdCode2);
		params.put("serverid", serverid);
		params.put("sign", sign);
		// The request runs asynchronously; sendImei returns before any response arrives.
		HttpUtil.get(url, params ,new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					System.out.println("!!! response=" + response);
					// The response is only logged; "state" is read but its value is discarded, and
					// a missing field only prints a stack trace.
					response.getInt("state");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}
	
	/**
	 * Reads the first line of /proc/meminfo, e.g. "MemTotal: 2048000 kB". After splitting on
	 * whitespace, field 1 is the kB count. It is divided by 1024 and rounded up: 2048000 gives
	 * 2000, and 2048001 gives 2001. Any read or parse failure leaves the result at "0".
	 */
	private static String getDeviceMemory() { 
	    String path = "/proc/meminfo";
	    String memTotalKb = null; 
	    String[] fields; 
	    int res = 0;
	    
	    try { 
	    	FileReader fileReader = new FileReader(path); 
	    	BufferedReader br = new BufferedReader(fileReader, 8192); 
	    	// 读取meminfo第一行，系统内存大小 
	    	fields = br.readLine().split("\\s+"); 
	    	// 系统总内存，单位是KB
	    	memTotalKb = fields[1];
  
	    	// The reader is closed only on success; an exception skips this close.
	    	br.close(); 
	    } catch (Exception e) { 
	    	e.printStackTrace();
	    }
	    
	    if (memTotalKb != null)
	    {
	      res = (int) Math.ceil(Float.valueOf(memTotalKb) / 1024.0f);
	    }
	    
	    return String.valueOf(res); 
	}
}
