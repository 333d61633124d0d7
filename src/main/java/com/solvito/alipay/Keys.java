package com.solvito.alipay;

/**
 * 支付用的常量
 */
public final class Keys {

	// 微信的 APP_ID，由发布版设置
	public static final String APP_ID = "";
}
