package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x Lua bridge: logs under tag "Lua" what the game's Lua would get.
 */
public class Cocos2dxLuaJavaBridge {
	/**
	 * Only logs here, whereas Cocos2d-x calls the Lua function with the value.
	 */
	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.d("Lua", luaFunctionId + " " + value);
	}
}
