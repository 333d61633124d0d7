/*
 * Base screen whose setContentLayout simply passes a layout resource ID to setContentView.
 */
package com.solvito.newer.tiku;

import android.app.Activity;

/**
 * 页面基类
 */
public class BaseActivity extends Activity {

	/**
	 * 显示页面布局
	 * 
	 * @param layoutResID
	 */
	public void setContentLayout(int layoutResID) {
		setContentView(layoutResID);
	}
}
