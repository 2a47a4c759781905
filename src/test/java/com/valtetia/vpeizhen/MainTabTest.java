/*
 * Logs in and walks the main tab screen: the order-type list built from the cached types, the
 * orders tab fragment filled from the server, and the account tab. The order issued before login
 * gives the orders list content to show.
 */
package com.valtetia.vpeizhen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetia.vpeizhen.account.account;
import com.valtetia.vpeizhen.order.order_type_intro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest extends AppScreens {
	@Test
	public void listsCachedTypesTheOrdersAndOpensTheAccount() throws Exception {
		issue("1", "c_name", "张三", "start_time", "2030-01-02");
		MainTabActivity main = logIn(USER, PASSWORD);
		ListView types = main.findViewById(R.id.type_list);
		// One row per cached type; each row is a map whose title and price strings are already
		// formatted for display.
		assertEquals(2, types.getAdapter().getCount());
		Map<?, ?> first = (Map<?, ?>) types.getAdapter().getItem(0);
		assertEquals("普通陪诊", first.get("title"));
		assertEquals("价格: 150 元/次", first.get("price"));
		// Clicking the second row opens order_type_intro and passes that type's id, "2", as a
		// string extra.
		shadowOf(types).performItemClick(1);
		Intent intro = shadowOf(main).getNextStartedActivity();
		assertEquals(order_type_intro.class.getName(), intro.getComponent().getClassName());
		assertEquals("2", intro.getStringExtra("type_id"));

		main.findViewById(R.id.tab_orders).performClick();
		// The fragment is attached after the tab click, so the test waits for it before reading
		// its view.
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) != null);
		View orders = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
		assertEquals("陪诊单", ((TextView) orders.findViewById(R.id.tvTop)).getText().toString());
		ListView list = orders.findViewById(R.id.listview);
		// The order list fills from an asynchronous server reply, so its count is polled instead
		// of read once.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("普通陪诊", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));

		main.findViewById(R.id.tab_account).performClick();
		assertEquals(account.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
