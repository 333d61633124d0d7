package com.gensee.utils;

import android.util.Log;

/**
 * 展视互动(Gensee) SDK 的替代（注册库中没有）：日志交给 android.util.Log。
 */
public class GenseeLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
