/*
 * Connects a game engine's AFSDK dispatcher to the Matrix platform SDK. Engine keys are mapped to
 * static methods here, which build ContainerActivity intents tagged with a function_code and hand
 * them to Matrix; platform results come back through IDispatcherCallback objects and reach the
 * engine as AFSDK message codes or stored values. All state is static and shared: the Activity
 * context, the access token from the last login result and the user id confirmed by the game
 * server. Login runs SDK_Login, then mLoginCallback, then doTryLogin; on success it stores the uid
 * and posts the float window and a delayed anti-addiction query through a main-thread handler.
 * androidOnCreate must run first, and payment, real-name and anti-addiction intents read the uid,
 * so they need a successful login before them.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so there is one shared SDK state per process and no instances.
 */
public class SDK {
    /**
     * Private handler message codes, kept apart from the codes sent to AFSDK, which go through a
     * different dispatcher.
     */
    private static final int CHECK_ADULT = 1000;
    private static final int SDK_SWITCH_ACCOUNT = 1001;
    private static final int SHOW_FLOAT = 1002;
    /**
     * Set by mLoginCallback from each login or switch result; stays null if parsing fails, and
     * later requests then send a null token.
     */
    private static String mAccessToken;
    /**
     * Assigned in androidOnCreate and cast to Activity in most calls, so AFSDK's context must be
     * an Activity.
     */
    private static Context mContext = null;
    private static ProgressDialog mProgress;
    /**
     * Filled only when doTryLogin gets status 1 with a user_id; null before that.
     */
    private static String m_sdk_uid;
    public static boolean isRunFlashScreen = true;
    /**
     * Bound to the main looper so that work triggered from HTTP or SDK callbacks (dialogs,
     * Matrix.execute) runs on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_ADULT:
                    // mProgress is created in androidOnCreate; that must have happened before this
                    // message arrives, or this line throws NullPointerException.
                    SDK.mProgress.setMessage("正在查询实名信息");
                    SDK.mProgress.show();
                    SDK.doCheckAdult();
                    return;
                case SDK_SWITCH_ACCOUNT:
                    SDK.doSdkSwitchAccount();
                    return;
                case SHOW_FLOAT:
                    SDK.doShowFloat();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Registered with Matrix in SDK_Init. Callback id 258 matches the function_code used in
     * getSwitchAccountIntent; the switch is posted to the handler rather than run inline.
     */
    public static CPCallBackMgr.MatrixCallBack mSDKCallback = new CPCallBackMgr.MatrixCallBack() {
        public void execute(Context context, int callbackId, String param) {
            if (callbackId == 258) {
                SDK.handler.sendEmptyMessage(SDK_SWITCH_ACCOUNT);
            }
        }
    };
    /**
     * Shared by the first login and SDK_SwitchAccount, so both paths end in the same server token
     * check.
     */
    private static IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String s) {
            // A malformed result gives a null token, and doTryLogin is still called with it.
            SDK.mAccessToken = SDK.parseAccessTokenFromLoginResult(s);
            SDK.doTryLogin();
        }
    };
    private static IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
        public void onFinished(String result) {
            try {
                // A missing "which" reads as -1 and falls to default, so only an explicit 0 keeps
                // the game running.
                switch (new JSONObject(result).optInt("which", -1)) {
                    case 0:
                        return;
                    default:
                        // The exitServer stat is sent before the activity finishes and the process
                        // exits, while mContext is still usable.
                        SDK.doSdkGetUserInfoByCP("exitServer");
                        ((Activity) SDK.mContext).finish();
                        System.exit(0);
                        return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    protected static IDispatcherCallback mPayCallback = new IDispatcherCallback() {
        public void onFinished(String data) {
            Log.d("Cocos2dx", "mPayCallback OnFinished data = " + data);
            try {
                JSONObject jsonRes = new JSONObject(data);
                // getInt throws JSONException when error_code is missing; the catch below then
                // only logs, and the engine gets no message.
                int errorCode = jsonRes.getInt("error_code");
                switch (errorCode) {
                    // Only this case shows the server-supplied error_msg and sends no engine
                    // message.
                    case -2:
                        AFSDK.getInstance().ToastMessage("充值" + jsonRes.getString("error_msg"));
                        return;
                    // Cancel (-1) and failure (1) both send 1005, so the engine cannot tell them
                    // apart; only 0 sends 1004.
                    case -1:
                        AFSDK.getInstance().ToastMessage("支付取消");
                        AFSDK.getInstance().sendEmptyMessage(1005);
                        return;
                    case 0:
                        AFSDK.getInstance().ToastMessage("支付成功");
                        AFSDK.getInstance().sendEmptyMessage(1004);
                        return;
                    case 1:
                        AFSDK.getInstance().ToastMessage("支付失败");
                        AFSDK.getInstance().sendEmptyMessage(1005);
                        return;
                    default:
                        return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public static void runBaiduFlashScreen(Context context) {
    }

    /**
     * Each registration pairs an engine key with the name of a static method defined in this
     * class, so renaming one of those methods means changing the string here too.
     */
    public static void androidOnCreate() {
        Log.d("Cocos2dx", "!!! androidOnCreate");
        mContext = AFSDK.getInstance().getContext();
        AFSDK.getInstance().registerFunction("Fun_Android_On_Start", "androidOnStart");
        AFSDK.getInstance().registerFunction("Fun_Android_On_Resume", "androidOnResume");
        AFSDK.getInstance().registerFunction("Fun_Android_On_Pause", "androidOnPause");
        AFSDK.getInstance().registerFunction("Fun_Android_On_Stop", "androidOnStop");
        AFSDK.getInstance().registerFunction("Fun_Android_On_Restart", "androidOnReStart");
        AFSDK.getInstance().registerFunction("Fun_Android_On_Activity_Result", "androidOnActivityResult");
        AFSDK.getInstance().registerFunction("Fun_Android_On_New_Intent", "androidOnNewIntent");
        AFSDK.getInstance().registerFunction("Fun_Android_On_Destroy", "androidOnDestroy");
        // The dialog is built once here and reused by each CHECK_ADULT message.
        mProgress = new ProgressDialog(mContext);
        // Cancelable is false so the user cannot dismiss it while the query runs.
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner style shows an indeterminate animation whatever this flag says.
        mProgress.setIndeterminate(false);
        mProgress.setCancelable(false);
    }

    public static void androidOnDestroy() {
        // Forwarded on the engine's destroy hook, which is registered in androidOnCreate.
        Matrix.destroy(mContext);
    }

    /**
     * Maps the engine's gameplay function keys to the SDK_ methods below; like the lifecycle keys,
     * the strings must match the method names exactly.
     */
    public static void globalInit() {
        Log.d("Cocos2dx", "!!! globalInit");
        AFSDK.getInstance().registerFunction("Fun_Init", "SDK_Init");
        AFSDK.getInstance().registerFunction("Fun_Login", "SDK_Login");
        AFSDK.getInstance().registerFunction("Fun_CheckSession", "SDK_CheckSession");
        AFSDK.getInstance().registerFunction("Fun_SwitchAccount", "SDK_SwitchAccount");
        AFSDK.getInstance().registerFunction("Fun_QuitDialog", "SDK_QuitDialog");
        AFSDK.getInstance().registerFunction("Fun_EnterUserCenter", "SDK_EnterUserCenter");
        AFSDK.getInstance().registerFunction("Fun_Charge", "SDK_ChargeCoin");
        AFSDK.getInstance().registerFunction("Fun_OnEnterGame", "SDK_OnEnterGame");
        AFSDK.getInstance().registerFunction("Fun_OnRoleLevelUp", "SDK_OnRoleLevelUp");
        AFSDK.getInstance().registerFunction("Fun_OnRoleCreate", "SDK_OnRoleCreate");
        AFSDK.getInstance().registerFunction("Fun_CheckAuthenticate", "SDK_CheckAuthenticate");
    }

    public static void SDK_Init() {
        // The engine is notified with 1000 before the Activity and callback are handed to Matrix.
        AFSDK.getInstance().sendEmptyMessage(1000);
        // Registers mSDKCallback, which is the only route by which callback id 258 can reach this
        // class.
        Matrix.setActivity((Activity) mContext, mSDKCallback, false);
    }

    public static void SDK_Login() {
        Matrix.execute((Activity) mContext, getLoginIntent(), mLoginCallback);
    }

    private static Intent getLoginIntent() {
        System.out.println("!!! getLoginIntent");
        Intent intent = new Intent(mContext, ContainerActivity.class);
        // Any value other than exactly "portrait" gives landscape, e.g. "landscape" or "PORTRAIT"
        // both give true; a null value would throw here.
        boolean isLandscape = !AFSDK.getInstance().getValue("Custom_Orientation").equals("portrait");
        intent.putExtra("screen_orientation", isLandscape);
        intent.putExtra("function_code", 257);
        intent.putExtra("login_show_close_icon", false); //不显示关闭按钮
        intent.putExtra("show_autologin_switch", true); //显示自动登录
        return intent;
    }

    private static String parseAccessTokenFromLoginResult(String loginResult) {
        String accessToken = null;
        try {
            // Reads data.access_token; a missing "data" or "access_token" key throws, which is
            // caught below and returns null.
            accessToken = new JSONObject(loginResult).getJSONObject("data").getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    /**
     * Checks the SDK token against the game server's /check_token. The engine gets 1002 on both
     * success and HTTP failure, which gives LOGINRESULT "false" without a uid, and 1003 when the
     * server refuses the token or its reply lacks the user id.
     */
    private static void doTryLogin() {
        // The token is sent as a query parameter of a GET request.
        RequestParams params = new RequestParams();
        String url = AFSDK.getInstance().getValue("Client_Url") + "/check_token";
        params.put("operation", "CHECK_TOKEN");
        params.put("access_token", mAccessToken);
        HttpUtil.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] h, JSONObject response) {
                int status;
                try {
                    status = response.getInt("status");
                    if (status == 1) {
                        // The float window is posted before user_id is read, so a status-1 reply
                        // lacking user_id still shows it while the engine gets 1003 from the
                        // catch.
                        SDK.handler.sendEmptyMessage(SHOW_FLOAT);
                        String game_sdk_uid = response.getJSONObject("data").getString("user_id");
                        // The uid is stored on both sides before 1002 is sent, so the engine can
                        // read Game_Sdk_Uid as soon as it handles 1002.
                        SDK.m_sdk_uid = game_sdk_uid;
                        AFSDK.getInstance().setValue("Game_Sdk_Uid", game_sdk_uid);
                        AFSDK.getInstance().sendEmptyMessage(1002);
                        // 延迟发送
                        SDK.handler.sendEmptyMessageDelayed(CHECK_ADULT, 3000L);
                    } else {
                        AFSDK.getInstance().sendEmptyMessage(1003);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AFSDK.getInstance().sendEmptyMessage(1003);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AFSDK.getInstance().sendEmptyMessage(1002);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text and JSON failures are routed to one handler, so both kinds of HTTP failure
                // send the same code.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private static void doShowFloat() {
        Intent intent = getSettingIntent();
        // The float window's result is ignored.
        IDispatcherCallback callback = new IDispatcherCallback() {
            public void onFinished(String data) {
            }
        };
        // Uses Matrix.execute like login, while account, quit and pay flows use
        // Matrix.invokeActivity.
        Matrix.execute((Activity) mContext, intent, callback);
    }

    private static Intent getSettingIntent() {
        Bundle bundle = new Bundle();
        boolean isLandscape = !AFSDK.getInstance().getValue("Custom_Orientation").equals("portrait");
        bundle.putBoolean("screen_orientation", isLandscape);
        bundle.putInt("function_code", 2053);
        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    private static void doCheckAdult() {
        // Both values come from the last login; the uid is only set once doTryLogin succeeds.
        Intent intent = getAntiAddictionIntent(m_sdk_uid, mAccessToken);
        IDispatcherCallback callback = new IDispatcherCallback() {
            public void onFinished(String data) {
                // The dialog shown by the CHECK_ADULT handler is dismissed first, whatever the
                // query returns.
                SDK.mProgress.dismiss();
                // Empty data, a non-zero error_code, a parse failure or an unlisted status all
                // leave "100", the same value as an adult result.
                String result = "100";
                Log.d("Cocos2dx", "demo,anti-addiction query result = " + data);
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject resultJson = new JSONObject(data);
                        // optInt gives 0 when error_code is missing, so a reply without it is
                        // treated as success.
                        int errorCode = resultJson.optInt("error_code");
                        if (errorCode == 0) {
                            // getJSONObject and getJSONArray throw if "content" or "ret" is
                            // missing; the catch then leaves the default.
                            JSONObject contentData = resultJson.getJSONObject("content");
                            if (contentData != null) {
                                JSONArray retData = contentData.getJSONArray("ret");
                                if (retData != null && retData.length() > 0) {
                                    // Only the first entry of "ret" is read. Example:
                                    // [{"status":1}] shows the minor toast and stores "0"; status
                                    // 0 stores "1" with no toast.
                                    int status = retData.getJSONObject(0).optInt("status");
                                    switch (status) {
                                        case 0:
                                            result = "1";
                                            break;
                                        case 1:
                                            AFSDK.getInstance().ToastMessage("查询结果:未成年");
                                            result = "0";
                                            break;
                                        case 2:
                                            AFSDK.getInstance().ToastMessage("查询结果:已成年");
                                            result = "100";
                                            break;
                                    }

                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The engine reads the result from this stored value; unlike the other flows, no
                // message is sent.
                AFSDK.getInstance().setValue("Game_Role_Is_Child", result);
            }
        };
        Matrix.execute((Activity) mContext, intent, callback);
    }

    private static Intent getAntiAddictionIntent(String qid, String accessToken) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", accessToken);
        bundle.putString("qihoo_user_id", qid);
        bundle.putInt("function_code", 2052);
        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    private static void doSdkSwitchAccount() {
        Intent intent = getSwitchAccountIntent();
        IDispatcherCallback callback = new IDispatcherCallback() {
            public void onFinished(String data) {
                // A switch started by the SDK itself (callback 258) only sends 1009 and does not
                // parse a new token or run the server check; SDK_SwitchAccount goes through
                // mLoginCallback instead.
                AFSDK.getInstance().sendEmptyMessage(1009);
            }
        };
        Matrix.invokeActivity(mContext, intent, callback);
    }

    private static Intent getRealNameRegisterIntent(String qid) {
        Bundle bundle = new Bundle();
        boolean isLandscape = !AFSDK.getInstance().getValue("Custom_Orientation").equals("portrait");
        // The same orientation rule as the other intent builders: anything but "portrait" is
        // landscape.
        bundle.putBoolean("screen_orientation", isLandscape);  // 也可控制竖屏
        bundle.putString("qihoo_user_id", qid);
        bundle.putInt("function_code", 260);
        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    public static void SDK_CheckAuthenticate() {
        // m_sdk_uid is null until login has succeeded, and it is passed through as-is.
        Intent intent = getRealNameRegisterIntent(m_sdk_uid);
        IDispatcherCallback callback = new IDispatcherCallback() {
            public void onFinished(String data) {
                // 1010 is sent whatever the SDK returns; the result string is ignored.
                AFSDK.getInstance().sendEmptyMessage(1010);
            }
        };
        Matrix.invokeActivity(mContext, intent, callback);
    }

    /**
     * Unlike doTryLogin this posts to the bare Client_Url with no path. Status 1 sends 1006 and
     * HTTP failure or any other reply sends 1007.
     */
    public static void SDK_CheckSession() {
        String url = AFSDK.getInstance().getValue("Client_Url");
        RequestParams params = new RequestParams();
        // Same parameters as doTryLogin, so a token check and a session check differ only in the
        // URL and in which codes they send.
        params.put("operation", "CHECK_TOKEN");
        params.put("access_token", mAccessToken);
        HttpUtil.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] h, JSONObject response) {
                int status;
                try {
                    status = response.getInt("status");
                    // 这里的status==1表示session有效
                    if (status == 1) {
                        AFSDK.getInstance().sendEmptyMessage(1006);
                    } else {
                        AFSDK.getInstance().sendEmptyMessage(1007);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AFSDK.getInstance().sendEmptyMessage(1007);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AFSDK.getInstance().sendEmptyMessage(1007);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text failure replies are sent to the JSON failure handler, so both give 1007.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    public static void SDK_SwitchAccount() {
        Intent intent = getSwitchAccountIntent();
        // Unlike doSdkSwitchAccount, the result goes through mLoginCallback, so a new token is
        // parsed and checked against the game server.
        Matrix.invokeActivity(mContext, intent, mLoginCallback);
    }

    private static Intent getSwitchAccountIntent() {
        Intent intent = new Intent(mContext, ContainerActivity.class);

        boolean isLandscape = !AFSDK.getInstance().getValue("Custom_Orientation").equals("portrait");
        intent.putExtra("screen_orientation", isLandscape);
        intent.putExtra("function_code", 258);
        intent.putExtra("login_show_close_icon", false);
        return intent;
    }

    public static void SDK_QuitDialog() {
        Bundle bundle = new Bundle();
        // Orientation is fixed to landscape here and does not read Custom_Orientation, unlike the
        // other intent builders.
        bundle.putBoolean("screen_orientation", true);  // 也可控制竖屏
        bundle.putInt("function_code", 2050);
        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);
        Matrix.invokeActivity(mContext, intent, mQuitCallback);
    }

    public static void SDK_EnterUserCenter() {
        // No user center is opened; the player is only shown a hint to use the float window.
        AFSDK.getInstance().ToastMessage("请通过浮标进行操作");
    }

    public static void SDK_ChargeCoin() {
        Log.i("Cocos2dx", "!!! SDK_ChargeCoin");
        Intent intent = getPayIntent();
        // Sets function_code on the intent as well as in the bundle built by getPayIntent; both
        // hold 1025.
        intent.putExtra("function_code", 1025);
        Matrix.invokeActivity(mContext, intent, mPayCallback);
    }

    /**
     * Reads every order and role field from AFSDK values; Game_Charge_Money, Rate and
     * Game_Role_Level must parse as numbers, or this throws before any intent is built.
     */
    protected static Intent getPayIntent() {
        Bundle bundle = new Bundle();
        boolean isLandscape = !(AFSDK.getInstance().getValue("Custom_Orientation")).equals("portrait");
        bundle.putBoolean("screen_orientation", isLandscape);  // 也可控制竖屏
        bundle.putString("qihoo_user_id", m_sdk_uid);
        String charge_money_str = AFSDK.getInstance().getValue("Game_Charge_Money");
        // The amount is the money value times 100, sent as a string: "6" gives "600".
        bundle.putString("amount", String.valueOf(Integer.parseInt(charge_money_str) * 100));

        // 标记兑换比
        String rate_str = AFSDK.getInstance().getValue("Rate");
        float rate = Float.parseFloat(rate_str);
        // Coins are money times rate, truncated: money 6 with rate "10" gives 60, so product_name
        // is "60" followed by Game_Money_Name.
        int coinNum = (int) (Integer.parseInt(charge_money_str) * rate);
        String gameMoneyName = AFSDK.getInstance().getValue("Game_Money_Name");
        bundle.putString("product_name", coinNum + gameMoneyName);

        // The raw money string is reused as the product id, e.g. "6".
        bundle.putString("product_id", charge_money_str);
        String ntfy_url = AFSDK.getInstance().getValue("Pay_Callback_Url");
        bundle.putString("notify_uri", ntfy_url);
        String app_name = AFSDK.getInstance().getValue("App_Name");
        bundle.putString("app_name", app_name);
        String username = AFSDK.getInstance().getValue("Game_Role_Name");
        bundle.putString("app_user_name", username);
        bundle.putString("app_user_id", m_sdk_uid);
        String zoneId = AFSDK.getInstance().getValue("Game_Server_Id");
        bundle.putString("app_ext_1", zoneId);
        String cpid = AFSDK.getInstance().getValue("Game_Charge_Cpid");
        bundle.putString("app_order_id", cpid);
        bundle.putInt("function_code", 1025);
        bundle.putInt("PRODUCT_COUNT", 1);
        bundle.putString("SERVER_ID", zoneId);
        bundle.putString("SERVER_NAME", AFSDK.getInstance().getValue("Game_Server_Name"));
        // The rate is truncated on its own here, so a rate of 2.5 sends 2 while money 6 gives 15
        // coins in product_name.
        bundle.putInt("EXCHANGE_RATE", (int) rate);
        bundle.putString("GAMEMONEY_NAME", gameMoneyName);
        bundle.putString("ROLE_ID", AFSDK.getInstance().getValue("Game_Role_Identityid"));
        bundle.putString("ROLE_NAME", AFSDK.getInstance().getValue("Game_Role_Name"));
        bundle.putInt("ROLE_GRADE", Integer.parseInt(AFSDK.getInstance().getValue("Game_Role_Level")));

        String role_money_num = AFSDK.getInstance().getValue("Game_Role_Money_NUM");
        // A missing balance counts as 0; otherwise the value must be an integer string.
        if (role_money_num == null) {
            role_money_num = "0";
        }
        int role_balance = Integer.parseInt(role_money_num);
        bundle.putInt("ROLE_BALANCE", role_balance);

        String role_vip_level = AFSDK.getInstance().getValue("Game_Role_Vip_Level");
        // A missing VIP level is sent as "0"; doSdkGetUserInfoByCP uses the same default.
        if (role_vip_level == null) {
            role_vip_level = "0";
        }
        bundle.putString("ROLE_VIP", role_vip_level);

        String role_party = AFSDK.getInstance().getValue("Game_Role_Guild_Name");
        // The guild name is passed on even when it is null; it has no default.
        bundle.putString("ROLE_USERPARTY", role_party);
        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    public static void SDK_OnEnterGame() {
        doSdkGetUserInfoByCP("enterServer");
        // The stat event is sent before sendImei, each with its own call.
        AFSDK.getInstance().sendImei();
    }

    public static void setChargeCoinParams(RequestParams params) {
    }

    public static void getChargeCoinParams(JSONObject jparams) {
    }


    public static void SDK_OnRoleLevelUp() {
        doSdkGetUserInfoByCP("levelUp");
    }

    public static void SDK_OnRoleCreate() {
        doSdkGetUserInfoByCP("createRole");
    }

    private static Intent getUploadScoreIntent(String score) {
        Intent intent = new Intent();
        intent.putExtra("function_code", 516);
        intent.putExtra("score", score);
        return intent;
    }

    /**
     * Sends one Matrix stat event of the given type (enterServer, levelUp, createRole or
     * exitServer) with zone and role fields read from AFSDK. Profession, power, party and gender
     * are always fixed to 0 or "无".
     */
    private static void doSdkGetUserInfoByCP(String type) {
        HashMap<String, Object> scMap = new HashMap<String, Object>();
        scMap.put("type", type);

        //游戏内当前登录的区服id
        scMap.put("zoneid", AFSDK.getInstance().getValue("Game_Server_Id"));

        //游戏内当前登录的区服名称
        scMap.put("zonename", AFSDK.getInstance().getValue("Game_Server_Name"));

        //游戏内当前登录的角色id
        scMap.put("roleid", AFSDK.getInstance().getValue("Game_Role_Identityid"));

        //游戏内当前登录的角色名称
        scMap.put("rolename", AFSDK.getInstance().getValue("Game_Role_Name"));

        //角色职业id
        scMap.put("professionid", 0);

        //角色职业名
        scMap.put("profession", "无");

        //角色性别
        scMap.put("gender", "无");

        //角色等级
        scMap.put("rolelevel", AFSDK.getInstance().getValue("Game_Role_Level"));

        //角色战力
        scMap.put("power", 0);

        //角色VIP等级
        String vip_level = AFSDK.getInstance().getValue("Game_Role_Vip_Level");
        if (vip_level == null) {
            vip_level = "0";
        }
        scMap.put("vip", vip_level);

        //角色社交帮派id
        scMap.put("partyid", 0);

        //社交帮派名
        scMap.put("partyname", "无");

        //角色帮派内角色id
        scMap.put("partyroleid", 0);

        //角色帮派内角色名称
        scMap.put("partyrolename", "无");
        //角色关系列表
        JSONObject obj = new JSONObject();
        try {
            obj.put("roleid", "无");
            obj.put("intimacy", 0);
            obj.put("nexusid", 0);
            obj.put("nexusname", "无");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String friendlist = obj.toString();
        scMap.put("friendlist", friendlist);
        // Needs mContext, so it only works after androidOnCreate.
        Matrix.statEventInfo(mContext, scMap);
    }

    /**
     * These forwards run through the lifecycle keys registered in androidOnCreate and pass the
     * same Activity that Matrix received in SDK_Init.
     */
    public static void androidOnStart() {
        Matrix.onStart((Activity) mContext);
    }

    public static void androidOnResume() {
        Matrix.onResume((Activity) mContext);
    }

    public static void androidOnPause() {
        Matrix.onPause((Activity) mContext);
    }

    public static void androidOnStop() {
        Matrix.onStop((Activity) mContext);
    }

    public static void androidOnReStart() {
        Matrix.onRestart((Activity) mContext);
    }

    public static void androidOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from activities launched by Matrix are handed back to the SDK here.
        Matrix.onActivityResult((Activity) mContext, requestCode, resultCode, data);
    }

    public static void androidOnNewIntent(Intent intent) {
        Matrix.onNewIntent((Activity) mContext, intent);
    }
}
