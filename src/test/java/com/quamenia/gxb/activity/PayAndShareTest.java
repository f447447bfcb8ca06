/*
 * Drives the payment and sharing screens when no outside client works. pay() builds the payment
 * screen from a goods, a total and a trade number, submits it and runs the main looper. The tests
 * then read the latest toast, whether the screen is finishing and the stored success flag.
 * PayTask's paid answer is turned on for one run and turned back off in a finally block, so other
 * tests keep the unpaid default.
 */
package com.quamenia.gxb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.quamenia.bean.Goods;
import com.quamenia.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Payment and sharing through the outside services: none is paid, installed or willing here. */
@RunWith(RobolectricTestRunner.class)
public class PayAndShareTest {

	private static Goods goods() {
		Goods goods = new Goods();
		goods.goods_name = "苹果";
		goods.introduction = "一斤";
		// One image entry, pointing at a path that does not exist.
		goods.url = new String[] { "file:///nonexistent/apple.png" };
		return goods;
	}

	private static PaywayActivity pay() {
		PaywayActivity activity = Robolectric.buildActivity(PaywayActivity.class, new Intent()
				.putExtra("total", 12.5).putExtra("trade_no", "T1").putExtra("goods", goods())).setup().get();
		// Submits with a null view, then idles the main looper so the payment result posted back
		// to it is handled before the caller checks the toast.
		activity.tijiao(null);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void alipayLeavesTheOrderUnpaidUnlessTheTestPays() {
		// Runs AsyncTask work inline on the calling thread, so the payment started by tijiao has
		// finished before pay() idles the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PaywayActivity unpaid = pay();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertFalse(unpaid.isFinishing());
		// A failed payment leaves the screen open and the success flag false; the paid run below
		// must flip both.
		assertFalse(PreferenceUtils.getInstance().getSuccess());

		PayTask.answerPaidForTest(true);
		try {
			PaywayActivity paid = pay();
			assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
			assertTrue(paid.isFinishing());
			assertTrue(PreferenceUtils.getInstance().getSuccess());
		} finally {
			// Restored even when an assertion fails, so later tests do not see a paid answer.
			PayTask.answerPaidForTest(false);
		}
	}

	@Test
	public void shareAndSignInShowTheAppsOwnMessagesForClientsThatAreNotThere() {
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
				new Intent().putExtra("goods", goods())).setup().get();
		share.wechat(null);
		assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
		share.sina(null);
		assertEquals("没有安装微博客户端", ShadowToast.getTextOfLatestToast());
		share.qq_space(null);
		// The expected text ends in two spaces, and the comparison is exact.
		assertEquals("分享错误  ", ShadowToast.getTextOfLatestToast());

		// Built with no extras at all, the payment screen still answers the missing-client check
		// with its toast.
		PaywayActivity payway = Robolectric.buildActivity(PaywayActivity.class).setup().get();
		payway.wxpay(null);
		assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());

		Robolectric.buildActivity(UserLoginActivity.class).setup().get().wechat_login(null);
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
	}
}
