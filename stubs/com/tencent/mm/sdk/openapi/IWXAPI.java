package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * 微信 SDK 的替代（注册库中没有此包）：应用与微信之间的接口。
 */
public interface IWXAPI {

	/**
	 * Only handleIntent is declared here, unlike the WeChat SDK's IWXAPI, which also has methods
	 * such as registerApp and sendReq.
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
