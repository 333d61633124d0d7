package com.gensee.rtlib;

import android.content.Context;

/**
 * 展视互动(Gensee) SDK 的替代（注册库中没有）：SDK 在这里加载聊天资源，
 * 此处没有用到聊天的功能，所以什么也不做。
 */
public class ChatResource {

	public static void initChatResource(Context context) {
	}
}
