/*
 * Shows the outcome of a WeChat payment. onCreate fills the order details from the shared intent
 * in ExamApplication.intent, chosen by its "type" extra, then creates the WeChat API and passes it
 * the launching intent. onNewIntent passes each later intent the same way. The SDK then calls back
 * onResp, which switches between the details panel and the error layout, logs analytics events
 * and, on success, closes the shared payment-choice activity.
 */
package com.solvito.yinghangZP.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.alipay.Keys;
import com.solvito.newer.tiku.BaseActivity;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.yinghangZP.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

/**
 * 微信支付Activity
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
    private IWXAPI api;
    private LinearLayout ll_Error;
    private ScrollView slv_Info;
    private TextView mTvTime;
    private TextView mTvOrderName;
    private TextView mTvDuration;
    private Button mBtnSubmit;
    private boolean success=false;
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentLayout(R.layout.activity_securepay_result);
    	
		ll_Error = findViewById(R.id.ll_error);
		slv_Info = findViewById(R.id.slv_info);
		mTvTime = findViewById(R.id.tv_time);
		mTvOrderName = findViewById(R.id.tv_ordername);
		mTvDuration = findViewById(R.id.tv_duration);
		mBtnSubmit = findViewById(R.id.btn_submit);
		setTitle("安全支付");
		// The "type" extra picks the layout. 2 shows the purchase time, name and duration; 1 hides
		// the time and shows the expiry text; 3 closes at once. Any other value, including the -1
		// default for a missing extra, leaves the layout untouched.
		if (ExamApplication.intent.getIntExtra("type", -1)==2) {
			// The colour resource is read as a string and placed inside the font tag, so only the
			// time value is coloured.
			mTvTime.setText(Html.fromHtml("购买时长  :    <font color='"+getResources().getString(R.color.new_color8)+"'>"+ExamApplication.intent.getStringExtra("time")+"</font>"));
			mTvOrderName.setText(ExamApplication.intent.getStringExtra("ordername"));
			mTvDuration.setText(ExamApplication.intent.getStringExtra("duration"));
			((TextView)findViewById(R.id.tv_limittime)).setText("有效日期：");
		}else if (ExamApplication.intent.getIntExtra("type", -1) == 1) {
			mTvTime.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_limittime)).setText("有效期至：");
			mTvDuration.setText(ExamApplication.intent.getStringExtra("ExpireDesc"));
			mTvOrderName.setText(ExamApplication.intent.getStringExtra("ordername"));
		}else if (ExamApplication.intent.getIntExtra("type", -1)==3) {
			// finish() does not end onCreate. The listener, API creation and handleIntent below
			// still run for type 3.
			setResult(RESULT_OK);
			finish();
		}
		
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					finish();
   	    			overridePendingTransition(R.anim.animation, R.anim.animation_right_out);

			}
		});
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
    	api = WXAPIFactory.createWXAPI(this, Keys.APP_ID);
    	api.handleIntent(getIntent(), this);
    }
    
    @Override    
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent() in step with the intent the SDK is given.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		if (resp.getType() == 5) { // 支付返回结果
			// Only errCode 0 counts as paid. Any other code shows the error layout instead of the
			// details.
			if (resp.errCode != 0) { // 支付失败
				success = false;
				slv_Info.setVisibility(View.GONE);
				ll_Error.setVisibility(View.VISIBLE);
				MobclickAgent.onEvent(this, "V2_5_BuyFAIL_WX");// 购买失败微信
				MobclickAgent.onEvent(this, "V2_5_BuyFAIL");// 购买失败
			} else {// 支付成功
				MobclickAgent.onEvent(this, "V2_5_BuySuccess");// 购买成功
				MobclickAgent.onEvent(this, "V2_5_BuySuccess_WX");// 购买成功微信
				success = true;
				slv_Info.setVisibility(View.VISIBLE);
				ll_Error.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT)
						.show();
				// On success the earlier payment-choice screen is also closed with RESULT_OK, so
				// leaving this screen does not return to it.
				ExamApplication.payChoiceActivity.setResult(RESULT_OK);
				ExamApplication.payChoiceActivity.finish();
			}
		}
	}
}
