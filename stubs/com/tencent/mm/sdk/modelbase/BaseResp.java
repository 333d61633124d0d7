package com.tencent.mm.sdk.modelbase;

/**
 * 微信 SDK 的替代（注册库中没有此包）：微信返回给应用的结果。
 */
public abstract class BaseResp {

	// 0 成功，-2 用户取消
	public int errCode;

	public abstract int getType();
}
