package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * 微信 SDK 的替代（注册库中没有此包；微信支付是付费服务，不在此重建）。
 * handleIntent 总是回一个支付结果（type 5），默认未支付（errCode -2，用户取消）；
 * 只有测试自己可以把 payErrCode 设为 0（已支付），用完要设回去。
 */
public class WXAPIFactory {

	public static int payErrCode = -2;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			// Any intent yields a pay result; WeChat's SDK reads the intent.
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp = new BaseResp() {
					@Override
					public int getType() {
						return 5;
					}
				};
				resp.errCode = payErrCode;
				handler.onResp(resp);
				return true;
			}
		};
	}
}
