/*
 * Robolectric tests of WXPayEntryActivity. setUp puts an order Intent and a plain Activity, as the
 * pay choice screen, into ExamApplication's static fields. start sets the order type and builds
 * the activity, and WXAPIFactory.payErrCode decides the WeChat answer it receives. The tests check
 * the order text for each type, which views show for a paid or unpaid answer, and that submit
 * closes the screen.
 */
package com.solvito.yinghangZP.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.yinghangZP.R;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

	@Before
	public void setUp() {
		// 支付选择页面交给本页面的订单
		ExamApplication.payChoiceActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity shows these extras without being given any launch intent, so it reads them
		// from this shared static Intent.
		ExamApplication.intent = new Intent().putExtra("time", "12个月").putExtra("ordername", "全科")
				.putExtra("duration", "2027-12-16").putExtra("ExpireDesc", "2027-06-30");
	}

	@After
	public void tearDown() {
		// This resets the static answer to unpaid, so a paid setting cannot carry into the next
		// test.
		WXAPIFactory.payErrCode = -2;
	}

	private Activity start(int type) {
		// Each call overwrites type on the same static Intent, so only the latest start's type
		// counts.
		ExamApplication.intent.putExtra("type", type);
		return Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
	}

	private CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}

	@Test
	public void showsOrderByType() {
		Activity activity = start(2);
		Spanned time = (Spanned) text(activity, R.id.tv_time);
		assertEquals("购买时长 : 12个月", time.toString());
		ForegroundColorSpan span = time.getSpans(0, time.length(), ForegroundColorSpan.class)[0];
		assertEquals("12个月", time.subSequence(time.getSpanStart(span), time.getSpanEnd(span)).toString());
		// The span's color has full alpha, so the expected resource color is ORed with 0xFF000000.
		assertEquals(activity.getColor(R.color.new_color8) | 0xFF000000, span.getForegroundColor());
		assertEquals("全科", text(activity, R.id.tv_ordername).toString());
		assertEquals("2027-12-16", text(activity, R.id.tv_duration).toString());
		assertEquals("有效日期：", text(activity, R.id.tv_limittime).toString());

		// Type 1 hides the time line, labels the date 有效期至：, and shows ExpireDesc instead of
		// duration.
		activity = start(1);
		assertEquals(View.GONE, activity.findViewById(R.id.tv_time).getVisibility());
		assertEquals("有效期至：", text(activity, R.id.tv_limittime).toString());
		assertEquals("2027-06-30", text(activity, R.id.tv_duration).toString());

		// Type 3 finishes immediately with RESULT_OK.
		activity = start(3);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void weChatAnswerDecidesWhatShows() {
		Activity activity = start(2);
		// With the default payErrCode of -2, the error layout shows, the info view is hidden, and
		// the choice screen stays open.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_error).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.slv_info).getVisibility());
		assertFalse(ExamApplication.payChoiceActivity.isFinishing());

		// 0 makes the answer a success, which also finishes the choice screen with RESULT_OK.
		WXAPIFactory.payErrCode = 0;
		activity = start(2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.slv_info).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_error).getVisibility());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(ExamApplication.payChoiceActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ExamApplication.payChoiceActivity).getResultCode());
	}

	@Test
	public void submitClosesScreen() {
		Activity activity = start(2);
		activity.findViewById(R.id.btn_submit).performClick();
		assertTrue(activity.isFinishing());
	}
}
