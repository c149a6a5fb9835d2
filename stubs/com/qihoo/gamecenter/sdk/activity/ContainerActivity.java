package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

/**
 * Stand-in for the channel SDK's activity; its intents only carry a function_code to Matrix.
 */
public class ContainerActivity extends Activity {
}
