package com.tencent.mm.sdk.modelbase;

/**
 * 微信 SDK 的替代（注册库中没有此包）：微信发给应用的请求。
 */
public abstract class BaseReq {
}
