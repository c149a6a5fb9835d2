package com.qihoo.gamecenter.sdk.common;

/**
 * Stand-in for the channel SDK's answer callback.
 */
public interface IDispatcherCallback {
	void onFinished(String data);
}
