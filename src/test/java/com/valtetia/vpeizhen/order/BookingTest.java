/*
 * Covers the two booking paths: order_type_intro shows a type's price and web page and opens the
 * matching form, and the peizhen form (cost_input) and peihu form (cost_input_peihu) refuse
 * incomplete input, issue the order and offer payment through pay_confirm. The pickers each form
 * opens are driven through pick, pickDate and a real point_select run, and each finished order is
 * read back from the server with detail. Orders issued at the start of a test give the forms a
 * person to pick.
 */
package com.valtetia.vpeizhen.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.valtetia.vpeizhen.AppScreens;
import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.R;
import com.valtetia.vpeizhen.account.pay_confirm;
import com.valtetia.vpeizhen.navi.point_select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class BookingTest extends AppScreens {
	/** The extras that order_type_intro's buy button hands to the booking forms. */
	private Intent form(Class<?> c, String typeId, String doctor, String reg, String money, String title, String unit, String discount) {
		// Setting the user here means every form built by this method loads data for USER;
		// edit_flag "0" is the value the buy button sends in the first test.
		app.setUserId(USER);
		return new Intent(app, c).putExtra("type_id", typeId).putExtra("need_doctor", doctor)
				.putExtra("need_reg", reg).putExtra("edit_flag", "0").putExtra("money", money)
				.putExtra("title", title).putExtra("unit", unit).putExtra("discount", discount);
	}

	@Test
	public void introShowsPriceAndPageThenBuyOpensTheRightForm() throws Exception {
		MainTabActivity main = logIn(USER, PASSWORD);
		ListView types = main.findViewById(R.id.type_list);
		// Each row holds the expected price text, form class and discount: type 1 carries 0.8,
		// shown as "8.0折优惠", while type 2 has "1" and no discount text.
		String[][] expected = { { "价格: 150 元/次  8.0折优惠", cost_input.class.getName(), "0.8" },
				{ "价格: 200 元/天", cost_input_peihu.class.getName(), "1" } };
		for (int row = 0; row < 2; row++) {
			shadowOf(types).performItemClick(row);
			order_type_intro intro = next(main);
			WebView web = intro.findViewById(R.id.webView);
			waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
			assertEquals(expected[row][0], text(intro, R.id.txt_buy));
			String url = shadowOf(web).getLastLoadedUrl();
			assertEquals(app.getHost() + "intro?type_id=" + (row + 1), url);
			// The test fetches the intro page itself to check that the server returns the right
			// content for each type id.
			assertTrue(new String(new URL(url).openStream().readAllBytes(), "utf-8").contains(row == 0 ? "普通陪诊" : "住院陪护"));
			// The buy bar stays hidden until the page finishes loading, so the test calls the
			// WebViewClient by hand to trigger it.
			assertEquals(View.GONE, intro.findViewById(R.id.line_bottom).getVisibility());
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
			assertEquals(View.VISIBLE, intro.findViewById(R.id.line_bottom).getVisibility());
			intro.findViewById(R.id.btn_buy).performClick();
			Intent buy = shadowOf(intro).getNextStartedActivity();
			assertEquals(expected[row][1], buy.getComponent().getClassName());
			assertEquals(String.valueOf(row + 1), buy.getStringExtra("type_id"));
			assertEquals(expected[row][2], buy.getStringExtra("discount"));
			assertEquals("0", buy.getStringExtra("edit_flag"));
		}
	}

	@Test
	public void peizhenFormRefusesGapsThenIssuesAndAsksToPay() throws Exception {
		issue("1", "c_name", "张三", "phone", "13700000000", "card_num", "330100", "address", "文一路1号",
				"address_desc", "2单元", "start_time", "2030-01-02");
		// The price 150 times the discount 0.8 gives the 120 shown as the amount to pay, and
		// need_reg "1" shows as "是".
		cost_input f = start(cost_input.class, form(cost_input.class, "1", "1", "1", "150", "普通陪诊", "次", "0.8"));
		assertEquals("折扣：8.0折优惠  实际支付：120元", text(f, R.id.lab_money));
		assertEquals("是", text(f, R.id.txt_reg));
		f.findViewById(R.id.b_finish).performClick();
		// showedToast checks every toast shown so far, not just the latest one.
		assertTrue(ShadowToast.showedToast("请选择医院！"));
		f.findViewById(R.id.edt_depart).performClick();
		assertEquals("请先选择医院！", ShadowToast.getTextOfLatestToast());

		f.findViewById(R.id.edt_hos).performClick();
		// The hospital picker is asked for city_id "1".
		assertEquals("1", shadowOf(f).peekNextStartedActivityForResult().intent.getStringExtra("city_id"));
		pick(f, 0);
		assertEquals("杭州市第一人民医院", text(f, R.id.edt_hos));
		f.findViewById(R.id.b_finish).performClick();
		assertTrue(ShadowToast.showedToast("请选择科室！"));
		f.findViewById(R.id.edt_depart).performClick();
		pick(f, 0);
		assertEquals("内科", text(f, R.id.edt_depart));
		f.findViewById(R.id.edt_doctor).performClick();
		pick(f, 1);
		assertEquals("李红", text(f, R.id.edt_doctor));

		// Picking the person from the order issued above fills name, phone, card number and
		// address detail at once.
		f.findViewById(R.id.btn_select).performClick();
		pick(f, 0);
		assertEquals("张三", text(f, R.id.edt_name));
		assertEquals("13700000000", text(f, R.id.edt_phone));
		assertEquals("330100", text(f, R.id.edt_card_no));
		assertEquals("2单元", text(f, R.id.edt_address_desc));
		f.findViewById(R.id.edt_address).performClick();
		// The address picker runs as a real point_select, and its result is fed back to the form
		// by hand.
		IntentForResult asked = shadowOf(f).getNextStartedActivityForResult();
		point_select point = start(point_select.class, asked.intent);
		type(point, R.id.edt_address, "文三路2号");
		point.findViewById(R.id.btn_next).performClick();
		shadowOf(f).receiveResult(asked.intent, shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());
		assertEquals("文三路2号", text(f, R.id.edt_address));

		f.findViewById(R.id.edt_date).performClick();
		// A date for today is refused with a one-day-ahead toast, so the date stays empty,
		// finishing is refused, and the server still holds only the one issued order.
		pickDate(0);
		assertEquals("请提前一天预约", ShadowToast.getTextOfLatestToast());
		f.findViewById(R.id.b_finish).performClick();
		assertTrue(ShadowToast.showedToast("请选择看病时间！"));
		assertEquals(1, new JSONArray(call("get_bill.php", "get_rec", "rec_type", "0", "from", "0", "to", "10")).length());
		f.findViewById(R.id.edt_date).performClick();
		// Three days ahead is accepted and shown as the day followed by its weekday.
		String day = pickDate(3);
		assertTrue(text(f, R.id.edt_date).startsWith(day + "  星期"));

		f.findViewById(R.id.b_finish).performClick();
		toastAfter("陪诊预约成功！");
		// After the success toast, a dialog offers payment; accepting it opens pay_confirm with
		// the new order's id, number and amount.
		answer(true);
		Intent pay = shadowOf(f).getNextStartedActivity();
		assertEquals(pay_confirm.class.getName(), pay.getComponent().getClassName());
		assertEquals("普通陪诊", pay.getStringExtra("order_title"));
		assertEquals("120", pay.getStringExtra("pay_money"));
		JSONObject order = detail("get_peizhen_detail", pay.getStringExtra("rec_id"));
		assertEquals(pay.getStringExtra("serviceid"), order.getString("serviceid"));
		assertEquals("李红", order.getString("doctor"));
		assertEquals("文三路2号", order.getString("address"));
		assertEquals(day, order.getString("start_time"));
		assertEquals("120", order.getString("money"));
	}

	@Test
	public void peihuFormRefusesGapsThenIssuesAndAsksToPay() throws Exception {
		issue("2", "c_name", "李四", "phone", "13600000000", "address", "病房3床", "start_time", "2030-01-02");
		cost_input_peihu f = start(cost_input_peihu.class,
				form(cost_input_peihu.class, "2", "0", "0", "200", "住院陪护", "天", "1").putExtra("edit_type", "1"));
		assertEquals("实际支付：200元", text(f, R.id.lab_money));
		f.findViewById(R.id.b_finish).performClick();
		assertEquals("请输入人员！", ShadowToast.getTextOfLatestToast());
		f.findViewById(R.id.btn_select).performClick();
		pick(f, 0);
		assertEquals("李四", text(f, R.id.edt_name));
		assertEquals("病房3床", text(f, R.id.edt_address));
		f.findViewById(R.id.b_finish).performClick();
		assertEquals("请选择开始日期！", ShadowToast.getTextOfLatestToast());
		f.findViewById(R.id.edt_firstday).performClick();
		pickDate(0);
		assertEquals("请提前一天预约", ShadowToast.getTextOfLatestToast());
		f.findViewById(R.id.edt_firstday).performClick();
		String day = pickDate(2);
		f.findViewById(R.id.b_finish).performClick();
		assertEquals("请输入护理天数 ！", ShadowToast.getTextOfLatestToast());
		type(f, R.id.edt_days, "5");
		((Spinner) f.findViewById(R.id.sp_careself)).setSelection(1);
		// Under a user the server does not know, issuing fails with a network toast and the
		// progress dialog is dismissed; the same form then succeeds for USER.
		app.setUserId("13900000000");
		f.findViewById(R.id.b_finish).performClick();
		toastAfter("陪护预约失败，请检查网络设置！");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		app.setUserId(USER);
		f.findViewById(R.id.b_finish).performClick();
		toastAfter("赔护预约成功！！");
		answer(true);
		Intent pay = shadowOf(f).getNextStartedActivity();
		assertEquals(pay_confirm.class.getName(), pay.getComponent().getClassName());
		assertEquals("200", pay.getStringExtra("pay_money"));
		JSONObject order = detail("get_peihu_detail", pay.getStringExtra("rec_id"));
		assertEquals("部分自理", order.getString("care"));
		assertEquals("5", order.getString("days"));
		assertEquals(day, order.getString("start_time"));
		assertEquals("杭州", order.getString("city"));
	}
}
