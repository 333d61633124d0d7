package com.solvito.newer.tiku;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * 应用入口
 */
public class ExamApplication extends Application {

	// 支付选择页面传过来的订单
	public static Intent intent;

	// 支付选择页面，支付成功后关闭
	public static Activity payChoiceActivity;
}
