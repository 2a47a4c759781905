/*
 * Opens issued orders in order_detail (peizhen) and order_peihu_detail (peihu) and checks what
 * they show and what their buttons do: pay, edit, cancel, reissue and delete. Each test issues an
 * order on the server, opens its detail with the extras order_result would pass, acts on it, and
 * reads the server record back with detail. Reopening a detail through loaded after each change
 * checks that the screen reflects the server.
 */
package com.valtetia.vpeizhen.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.valtetia.vpeizhen.AppScreens;
import com.valtetia.vpeizhen.R;
import com.valtetia.vpeizhen.account.pay_confirm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest extends AppScreens {
	/** The extras that order_result hands to a detail screen. */
	private <T extends Activity> T open(Class<T> c, String recId, String state) {
		// order_type tells the screen which kind of order it shows: "0" for peizhen, "1" for
		// peihu.
		app.setUserId(USER);
		return start(c, new Intent(app, c).putExtra("position", 0).putExtra("rec_id", recId)
				.putExtra("order_type", c == order_detail.class ? "0" : "1").putExtra("order_state", state)
				.putExtra("need_doctor", "1"));
	}

	private <T extends Activity> T loaded(Class<T> c, String recId, String state) {
		T a = open(c, recId, state);
		// The pay-state label fills only once the server's detail has been shown, so callers can
		// read the other fields right after this returns.
		waitFor(() -> text(a, R.id.pay_state).length() > 0);
		return a;
	}

	@Test
	public void peizhenDetailShowsTheOrderPaysAndEdits() throws Exception {
		// The order holds only hospital, department and doctor ids; the detail screen shows the
		// department and doctor names that belong to them.
		String id = issue("1", "hos_id", "1", "hos_name", "杭州市第一人民医院", "dep_id", "11", "doctor_id", "111",
				"c_name", "张三", "phone", "13700000000", "card_num", "330100", "address", "文一路1号",
				"memo", "需要轮椅", "money", "120", "start_time", "2030-01-02");
		order_detail d = loaded(order_detail.class, id, "0");
		assertEquals("普通陪诊 ￥120元 /次", text(d, R.id.txt_title));
		assertEquals("内科", text(d, R.id.edt_depart));
		assertEquals("王明", text(d, R.id.edt_doctor));
		assertEquals("2030-01-02 星期三", text(d, R.id.edt_date));
		assertEquals("需要轮椅", text(d, R.id.edt_memo));
		assertEquals("是", text(d, R.id.edt_reg));
		assertEquals("正在进行", text(d, R.id.edt_state));
		assertEquals("未付款", text(d, R.id.pay_state));
		assertEquals("未有护士接单，请确认付款！", text(d, R.id.lab_nurse_state));
		// An unpaid, open order shows the buy bar.
		assertEquals(View.VISIBLE, d.findViewById(R.id.line_bottom).getVisibility());

		d.findViewById(R.id.btn_buy).performClick();
		Intent pay = shadowOf(d).getNextStartedActivity();
		assertEquals(pay_confirm.class.getName(), pay.getComponent().getClassName());
		assertEquals("120", pay.getStringExtra("pay_money"));
		assertEquals(id, pay.getStringExtra("rec_id"));

		// Edit opens cost_input prefilled from the order; only the phone changes, and memo must
		// survive the save untouched.
		d.findViewById(R.id.btn_edit).performClick();
		cost_input edit = next(d);
		assertEquals("张三", text(edit, R.id.edt_name));
		assertEquals("是", text(edit, R.id.txt_reg));
		assertEquals("实际支付：120元", text(edit, R.id.lab_money));
		type(edit, R.id.edt_phone, "13711111111");
		edit.findViewById(R.id.b_finish).performClick();
		toastAfter("陪诊单修改成功！");
		assertTrue(edit.isFinishing());
		assertEquals("13711111111", text(loaded(order_detail.class, id, "0"), R.id.edt_phone));
		assertEquals("需要轮椅", detail("get_peizhen_detail", id).getString("memo"));
	}

	@Test
	public void peizhenDetailCancelsReissuesAndDeletes() throws Exception {
		String id = issue("1", "hos_id", "1", "c_name", "张三", "start_time", "2030-01-02");
		order_detail d = loaded(order_detail.class, id, "0");
		d.findViewById(R.id.btn_cancel).performClick();
		answer(true);
		toastAfter("订单取消成功！");
		// Cancelling returns result code 4000 with type "remove_record" so the list can drop the
		// row, and the server marks the state "2".
		assertEquals(4000, shadowOf(d).getResultCode());
		assertEquals("remove_record", shadowOf(d).getResultIntent().getStringExtra("type"));
		assertEquals("2", detail("get_peizhen_detail", id).getString("state"));

		// With state "2", the edit button becomes reissue and the buy bar is hidden; reissue asks
		// for confirmation and then a new date.
		d = loaded(order_detail.class, id, "2");
		assertEquals("已取消", text(d, R.id.edt_state));
		assertEquals("重新发布", text(d, R.id.btn_edit));
		assertEquals(View.GONE, d.findViewById(R.id.line_bottom).getVisibility());
		d.findViewById(R.id.btn_edit).performClick();
		answer(true);
		String day = pickDate(5);
		toastAfter("陪诊单已重新发布！");
		assertEquals("0", detail("get_peizhen_detail", id).getString("state"));
		assertEquals(day, detail("get_peizhen_detail", id).getString("start_time"));

		// The order is cancelled directly on the server; pressing cancel on a cancelled order then
		// deletes it, and the server answers "40024" for the missing record.
		call("get_bill.php", "rec_list_cancel", "rec_id", id);
		d = loaded(order_detail.class, id, "2");
		d.findViewById(R.id.btn_cancel).performClick();
		answer(true);
		toastAfter("陪诊单删除成功！");
		assertEquals(id, shadowOf(d).getResultIntent().getStringExtra("rec_id"));
		assertEquals("40024", call("get_bill.php", "get_peizhen_detail", "rec_id", id));
	}

	@Test
	public void peihuDetailShowsTheOrderPaysAndEditsKeepingWhatIsLeft() throws Exception {
		String id = issue("2", "c_name", "李四", "phone", "13600000000", "address", "病房3床", "days", "3",
				"care", "部分自理", "memo", "夜间陪护", "money", "200", "start_time", "2030-01-02");
		order_peihu_detail d = loaded(order_peihu_detail.class, id, "0");
		assertEquals("住院陪护 ￥200元 /天", text(d, R.id.edt_title));
		assertEquals("杭州", text(d, R.id.edt_city));
		assertEquals("病房3床", text(d, R.id.edt_address));
		assertEquals("3 天", text(d, R.id.edt_days));
		assertEquals("部分自理", text(d, R.id.edt_careself));
		assertEquals("2030-01-02 星期三", text(d, R.id.edt_firstday));
		assertEquals("未有护士接单，请确认付款！", text(d, R.id.edt_state));
		assertEquals("未付款", text(d, R.id.pay_state));
		assertEquals(View.VISIBLE, d.findViewById(R.id.line_bottom).getVisibility());
		d.findViewById(R.id.btn_buy).performClick();
		Intent pay = shadowOf(d).getNextStartedActivity();
		assertEquals(pay_confirm.class.getName(), pay.getComponent().getClassName());
		assertEquals("200", pay.getStringExtra("pay_money"));

		d.findViewById(R.id.btn_edit).performClick();
		cost_input_peihu edit = next(d);
		assertEquals("李四", text(edit, R.id.edt_name));
		assertEquals("3", text(edit, R.id.edt_days));
		assertEquals(1, ((Spinner) edit.findViewById(R.id.sp_careself)).getSelectedItemPosition());
		// Days change to 6, but picking today is refused, so the start date stays as issued;
		// answer(false) declines the payment dialog.
		type(edit, R.id.edt_days, "6");
		edit.findViewById(R.id.edt_firstday).performClick();
		pickDate(0);
		edit.findViewById(R.id.b_finish).performClick();
		toastAfter("修改预约成功！！");
		answer(false);
		assertTrue(edit.isFinishing());
		assertEquals("6 天", text(loaded(order_peihu_detail.class, id, "0"), R.id.edt_days));
		assertEquals("2030-01-02", detail("get_peihu_detail", id).getString("start_time"));
	}

	@Test
	public void peihuDetailCancelsReissuesAndDeletes() throws Exception {
		String id = issue("2", "c_name", "李四", "address", "病房3床", "start_time", "2030-01-02");
		order_peihu_detail d = loaded(order_peihu_detail.class, id, "0");
		d.findViewById(R.id.btn_cancel).performClick();
		answer(true);
		toastAfter("订单取消成功！");
		assertEquals("remove_record", shadowOf(d).getResultIntent().getStringExtra("type"));
		assertEquals("2", detail("get_peihu_detail", id).getString("state"));

		d = loaded(order_peihu_detail.class, id, "2");
		assertEquals("重新发布", text(d, R.id.btn_edit));
		d.findViewById(R.id.btn_edit).performClick();
		answer(true);
		String day = pickDate(4);
		toastAfter("陪诊单已重新发布！");
		assertEquals("0", detail("get_peihu_detail", id).getString("state"));
		assertEquals(day, detail("get_peihu_detail", id).getString("start_time"));

		// Opened with order_state "1", the cancel button deletes the record instead of cancelling
		// it.
		d = loaded(order_peihu_detail.class, id, "1");
		d.findViewById(R.id.btn_cancel).performClick();
		answer(true);
		toastAfter("陪诊单删除成功！");
		assertEquals("40024", call("get_bill.php", "get_peihu_detail", "rec_id", id));
		assertTrue(ShadowToast.showedToast("陪诊单删除成功！"));
	}
}
