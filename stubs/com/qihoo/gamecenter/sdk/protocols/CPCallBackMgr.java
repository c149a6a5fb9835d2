package com.qihoo.gamecenter.sdk.protocols;

import android.content.Context;

/**
 * Stand-in for the channel SDK's callback to the game (258: the user switched account).
 */
public class CPCallBackMgr {
	public interface MatrixCallBack {
		void execute(Context context, int callbackId, String param);
	}
}
