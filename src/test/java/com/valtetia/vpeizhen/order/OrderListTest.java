/*
 * Tests of the orders tab, run under Robolectric against orders that the inherited helpers create
 * before the tab opens. Each test logs in through openOrders, which fills the shared main, page
 * and list fields, so openOrders must run before rows() or row() is used. The tests then drive the
 * list by clicks and by handing detail screens' results back to main, and check row counts and row
 * texts. List loading finishes later, so the tests wait on conditions instead of asserting at
 * once.
 */
package com.valtetia.vpeizhen.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetia.vpeizhen.AppScreens;
import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest extends AppScreens {
	private MainTabActivity main;
	private View page;
	private ListView list;

	private void openOrders() throws Exception {
		main = logIn(USER, PASSWORD);
		main.findViewById(R.id.tab_orders).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) != null);
		page = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
		list = page.findViewById(R.id.listview);
	}

	/**
	 * Counts only the wrapped adapter's items, so header and footer views that
	 * HeaderViewListAdapter adds are left out of the count.
	 */
	private int rows() {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/**
	 * Builds a fresh row view with no view to reuse, so the text comes from the adapter's current
	 * data and not from a recycled view.
	 */
	private String row(int position, int id) {
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void tabsListTheirStatePagedByTen() throws Exception {
		// Eleven waiting orders, one more than the ten that the first page shows, so that a "load
		// more" button is needed.
		for (int i = 0; i < 11; i++) {
			issue("1", "c_name", "病人" + i, "hos_name", "杭州市第一人民医院", "start_time", "2030-01-02", "money", "120");
		}
		String cancelled = issue("2", "c_name", "李四", "address", "病房3床", "start_time", "2030-01-02", "money", "200");
		call("get_bill.php", "rec_list_cancel", "rec_id", cancelled);
		openOrders();
		// Rows are newest first, so row 0 is 病人10, the last order issued.
		waitFor(() -> rows() == 10);
		TextView more = page.findViewById(R.id.loadMoreButton);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("普通陪诊 (120 元/次)", row(0, R.id.lab_order_name));
		assertEquals("医院名称：杭州市第一人民医院 ", row(0, R.id.lab_hos_dep));
		assertEquals("服务对象：病人10", row(0, R.id.lab_name));
		shadowOf(list).performItemClick(0);
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		order_detail d = start(order_detail.class, asked.intent);
		waitFor(() -> text(d, R.id.pay_state).length() > 0);
		d.findViewById(R.id.btn_cancel).performClick();
		answer(true);
		toastAfter("订单取消成功！");
		// Delivers the detail's result to main, as happens when a started-for-result activity
		// finishes; the looper is then idled so the list reacts before the count is checked.
		shadowOf(main).receiveResult(asked.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Cancelling leaves 10 waiting orders, but only 9 are shown; loading more brings in the
		// eleventh, 病人0, at index 9.
		assertEquals(9, rows());
		more.performClick();
		waitFor(() -> rows() == 10);
		assertEquals("服务对象：病人0", row(9, R.id.lab_name));

		page.findViewById(R.id.btn_2).performClick();
		waitFor(() -> "没有已完成的陪诊单.".equals(((TextView) page.findViewById(R.id.my_text)).getText().toString()));
		assertEquals(0, rows());

		page.findViewById(R.id.btn_3).performClick();
		// The cancelled tab holds the two cancelled orders: 李四, cancelled before the tab opened,
		// and 病人10, cancelled above; 李四 was issued later, so it comes first.
		waitFor(() -> rows() == 2);
		assertEquals("医院地址：病房3床 ", row(0, R.id.lab_hos_dep));
		assertEquals("住院陪护 (200 元/天)", row(0, R.id.lab_order_name));

		// Switches tabs and back at once; after the sleep and the idle, the count must still be 2,
		// so a late reply for the tab that was left adds no rows.
		page.findViewById(R.id.btn_1).performClick();
		page.findViewById(R.id.btn_3).performClick();
		waitFor(() -> rows() == 2);
		Thread.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, rows());
	}

	@Test
	public void rowsOpenTheirDetailTakeItsResultAndShowTheHeadPicture() throws Exception {
		String peizhen = issue("1", "c_name", "张三", "start_time", "2030-01-02");
		String peihu = issue("2", "c_name", "李四", "address", "病房3床", "start_time", "2030-01-02");
		openOrders();
		// Row 0 is the later peihu order and row 1 the peizhen one.
		waitFor(() -> rows() == 2);

		shadowOf(list).performItemClick(0);
		IntentForResult detail = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(order_peihu_detail.class.getName(), detail.intent.getComponent().getClassName());
		assertEquals(peihu, detail.intent.getStringExtra("rec_id"));
		assertEquals("0", detail.intent.getStringExtra("order_state"));
		shadowOf(main).receiveResult(detail.intent, 4000, new Intent().putExtra("type", "modify_order")
				.putExtra("position", 0).putExtra("cname", "王五").putExtra("hos_name", "病房5床")
				.putExtra("start_time", "2030-02-03").putExtra("post_time", "2026-12-01 08:00:00").putExtra("pay_type", "5"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("服务对象：王五", row(0, R.id.lab_name));
		// Pay type "5" reads as 现场支付, and the post time loses its seconds: "2026-12-01 08:00:00"
		// shows as "08:00".
		assertEquals("订单发布：2026-12-01 08:00  现场支付", row(0, R.id.lab_state));

		shadowOf(list).performItemClick(1);
		detail = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(order_detail.class.getName(), detail.intent.getComponent().getClassName());
		assertEquals(peizhen, detail.intent.getStringExtra("rec_id"));
		assertEquals("1", detail.intent.getStringExtra("need_doctor"));
		// A remove_record result drops that order from the list, so one row remains, and its id is
		// the peihu order's.
		shadowOf(main).receiveResult(detail.intent, 4000, new Intent().putExtra("type", "remove_record").putExtra("rec_id", peizhen));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, rows());
		assertEquals(peihu, ((Map<?, ?>) list.getAdapter().getItem(0)).get("id"));

		File head = new File(Environment.getExternalStorageDirectory().getPath() + "/zhuixunbao/upload/13800138000/head.png");
		waitFor(head::exists);
	}
}
