/*
 * Exercises the account screens: the balance view, top-up through Alipay, withdrawal, binding a
 * bank card, and paying an order from pay_confirm through pay_select to pay_notice. Server state
 * is changed directly with call where a test needs a given balance or binding, and read back with
 * accountField or detail to check what a screen wrote. app.setUserId picks whose account the
 * screens load; a user the server does not know is used to reach the error paths.
 */
package com.valtetia.vpeizhen.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.valtetia.vpeizhen.AppScreens;
import com.valtetia.vpeizhen.MainTabActivity;
import com.valtetia.vpeizhen.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppScreens {
	/**
	 * The label ends with " 元" only once the server's balance has been shown, so callers can read
	 * it right after this returns.
	 */
	private account openAccount() throws Exception {
		app.setUserId(USER);
		account a = start(account.class, new Intent());
		waitFor(() -> text(a, R.id.lab_account).endsWith(" 元"));
		return a;
	}

	/** A field of the server's account row for USER. */
	private String accountField(String key) throws Exception {
		// The reply is a JSON array whose first object is the account row, holding keys such as
		// money and bank_name.
		return new JSONArray(call("account.php", "get_account_money")).getJSONObject(0).getString(key);
	}

	@Test
	public void accountShowsBalanceAndOpensItsScreens() throws Exception {
		MainTabActivity main = logIn(USER, PASSWORD);
		main.findViewById(R.id.tab_account).performClick();
		account a = next(main);
		waitFor(() -> text(a, R.id.lab_account).endsWith(" 元"));
		// The balance starts at 200 on the server, and no card is bound yet.
		assertEquals("帐户余额：200 元", text(a, R.id.lab_account));
		assertEquals("未绑定", text(a, R.id.binding_txt));
		a.findViewById(R.id.btn_in).performClick();
		// Top-up and withdrawal open the same account_input screen, told apart only by the
		// inputType extra.
		assertEquals("in", shadowOf(a).getNextStartedActivity().getStringExtra("inputType"));
		a.findViewById(R.id.btn_out).performClick();
		Intent out = shadowOf(a).getNextStartedActivity();
		assertEquals(account_input.class.getName(), out.getComponent().getClassName());
		assertEquals("out", out.getStringExtra("inputType"));
		// The balance is handed on as the string "200" so account_input can compare an amount
		// against it without asking the server.
		assertEquals("200", out.getStringExtra("account_money"));

		// Binding a card and drawing the full 200 on the server leaves a balance of 0 and a bound
		// name, which a reopened account screen must show.
		call("account.php", "account_set_bank", "bank_name", "中国工商银行", "bank_card", "6222020000000000", "true_name", "王小明");
		call("account.php", "account_will_draw", "pay_money", "200");
		account again = openAccount();
		assertEquals("帐户余额：0 元", text(again, R.id.lab_account));
		assertEquals("王小明", text(again, R.id.binding_txt));
		again.findViewById(R.id.btn_out).performClick();
		// With a zero balance, withdrawal is refused on the spot and no activity starts.
		assertEquals("您的帐户余额为0元，没法提现！", ShadowToast.getTextOfLatestToast());
		again.findViewById(R.id.bind_bank_card).performClick();
		Intent bind = shadowOf(again).getNextStartedActivity();
		assertEquals(BindBankCard.class.getName(), bind.getComponent().getClassName());
		assertEquals("6222020000000000", bind.getStringExtra("bank_card"));

		// For a user the server does not know, loading fails with an error toast, and the withdraw
		// button then starts nothing.
		app.setUserId("13900000000");
		account stranger = start(account.class, new Intent());
		toastAfter("读取数据错误！");
		stranger.findViewById(R.id.btn_out).performClick();
		assertEquals(null, shadowOf(stranger).getNextStartedActivity());
	}

	@Test
	public void topUpRefusesNoAmountAndPaysOnlyWhenAlipaySaysSo() throws Exception {
		app.setUserId(USER);
		account_input in = start(account_input.class, new Intent().putExtra("inputType", "in"));
		in.findViewById(R.id.btn_next).performClick();
		assertEquals("请输入金额！", ShadowToast.getTextOfLatestToast());
		// "0" gets its own refusal, different from the toast for an empty field.
		type(in, R.id.edt_input, "0");
		in.findViewById(R.id.btn_next).performClick();
		assertEquals("亲！别闹，么么哒", ShadowToast.getTextOfLatestToast());
		type(in, R.id.edt_input, "50");
		in.findViewById(R.id.btn_next).performClick();
		assertTrue(in.isFinishing());
		pay_select pay = next(in);
		// A top-up reaches pay_select with inputType "2", which hides the pay-at-hospital option;
		// order payments use "1".
		assertEquals("2", pay.getIntent().getStringExtra("inputType"));
		assertEquals(android.view.View.GONE, pay.findViewById(R.id.line_hospital).getVisibility());
		assertEquals("充值金额: 50元", text(pay, R.id.lab_pay_money));

		// The first click uses whatever answer PayTask already holds and must fail; the finally
		// block sets "6001" back so later tests start from that answer.
		pay.findViewById(R.id.btn_pay).performClick();
		toastAfter("支付失败");
		try {
			// "8000" only gives the pending toast; "9000" is the one answer that finishes
			// pay_select and opens pay_notice.
			PayTask.setAnswer("8000");
			pay.findViewById(R.id.btn_pay).performClick();
			toastAfter("支付结果确认中");
			PayTask.setAnswer("9000");
			pay.findViewById(R.id.btn_pay).performClick();
			toastAfter("支付成功");
		} finally {
			PayTask.setAnswer("6001");
		}
		assertTrue(pay.isFinishing());
		pay_notice notice = next(pay);
		assertEquals("充值用户：13800138000", text(notice, R.id.lab_title));
		assertEquals("充值金额：50", text(notice, R.id.lab_pay_money));
		assertEquals("充值成功！", text(notice, R.id.lab_notice));
		assertEquals("支付宝支付", text(notice, R.id.lab_state));
	}

	@Test
	public void withdrawalRefusesMoreThanTheBalanceAndTakesTheRest() throws Exception {
		app.setUserId(USER);
		Intent i = new Intent().putExtra("inputType", "out").putExtra("account_money", "200");
		account_input out = start(account_input.class, i);
		// 300 exceeds the 200 passed in the extra, so the amount is refused locally.
		type(out, R.id.edt_input, "300");
		out.findViewById(R.id.btn_next).performClick();
		assertEquals("您输入的提现金额大于帐户余额，请重新输入！", ShadowToast.getTextOfLatestToast());
		// A lone "." counts as no amount.
		type(out, R.id.edt_input, ".");
		out.findViewById(R.id.btn_next).performClick();
		assertEquals("请输入金额！", ShadowToast.getTextOfLatestToast());
		type(out, R.id.edt_input, "50");
		out.findViewById(R.id.btn_next).performClick();
		// 50 is accepted, and the server balance falls from 200 to 150, as the reopened account
		// screen shows.
		toastAfter("的提现申请已提交成功！请等待处理结果");
		assertTrue(out.isFinishing());
		assertEquals("帐户余额：150 元", text(openAccount(), R.id.lab_account));

		// The reused intent still claims 200 while the server holds 150, so the server rejects the
		// request and the progress dialog must be dismissed.
		account_input stale = start(account_input.class, i);
		type(stale, R.id.edt_input, "200");
		stale.findViewById(R.id.btn_next).performClick();
		toastAfter("读取数据错误！");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void bankCardLooksTheBankUpAndBinds() throws Exception {
		app.setUserId(USER);
		BindBankCard bind = start(BindBankCard.class, new Intent());
		EditText card = bind.findViewById(R.id.bank_account);
		// The bank lookup runs when the card field loses focus, so the listener is called by hand
		// with false; an empty field is refused before any lookup.
		card.getOnFocusChangeListener().onFocusChange(card, false);
		assertEquals("请输入银行卡号！", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.bank_account, "9999990000");
		card.getOnFocusChangeListener().onFocusChange(card, false);
		toastAfter("没有查询到相关银行，请重新输入！");
		// A known card prefix makes the server fill in the bank name, which arrives
		// asynchronously.
		type(bind, R.id.bank_account, "6227000000000000");
		card.getOnFocusChangeListener().onFocusChange(card, false);
		waitFor(() -> text(bind, R.id.bind_bank_name).equals("中国建设银行"));

		bind.findViewById(R.id.btn_bind).performClick();
		// Binding also needs the holder's real name, checked before the request is sent.
		assertEquals("请输入真实姓名！", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.bind_bank_user_name, "王小明");
		bind.findViewById(R.id.btn_bind).performClick();
		toastAfter("绑定成功！");
		assertTrue(bind.isFinishing());

		account a = openAccount();
		assertEquals("王小明", text(a, R.id.binding_txt));
		a.findViewById(R.id.bind_bank_card).performClick();
		// The reopened bind screen is prefilled from the bound account row.
		BindBankCard again = next(a);
		assertEquals("中国建设银行", text(again, R.id.bind_bank_name));
		assertEquals("6227000000000000", text(again, R.id.bank_account));
		assertEquals("王小明", text(again, R.id.bind_bank_user_name));

		// After a failed lookup, binding still succeeds and stores an empty bank name on the
		// server.
		type(again, R.id.bank_account, "9999990000");
		EditText newCard = again.findViewById(R.id.bank_account);
		newCard.getOnFocusChangeListener().onFocusChange(newCard, false);
		toastAfter("没有查询到相关银行，请重新输入！");
		again.findViewById(R.id.btn_bind).performClick();
		toastAfter("绑定成功！");
		assertEquals("", accountField("bank_name"));

		app.setUserId("13900000000");
		BindBankCard stranger = start(BindBankCard.class, again.getIntent());
		stranger.findViewById(R.id.btn_bind).performClick();
		toastAfter("读取数据错误！");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void payConfirmShowsOrderAndBalanceThenOpensPaySelect() throws Exception {
		app.setUserId(USER);
		// The title, order number and amount come straight from the extras, while the balance is
		// loaded from the server afterwards.
		pay_confirm c = start(pay_confirm.class, new Intent().putExtra("rec_id", "7").putExtra("serviceid", "202612170007")
				.putExtra("order_title", "普通陪诊").putExtra("pay_money", "120"));
		assertEquals("套餐名称：普通陪诊", text(c, R.id.lab_title));
		assertEquals("订单编号：202612170007", text(c, R.id.lab_serviceid));
		assertEquals("付款金额：120元", text(c, R.id.lab_pay_money));
		waitFor(() -> text(c, R.id.lab_account).equals("帐户余额：200 元"));
		c.findViewById(R.id.btn_pay).performClick();
		Intent select = shadowOf(c).getNextStartedActivity();
		assertEquals(pay_select.class.getName(), select.getComponent().getClassName());
		// inputType "1" marks an order payment; the balance and rec_id go along so pay_select can
		// work out the rest.
		assertEquals("1", select.getStringExtra("inputType"));
		assertEquals("200", select.getStringExtra("account_money"));
		assertEquals("7", select.getStringExtra("rec_id"));
	}

	@Test
	public void paySelectPaysAtTheHospitalThenTheNoticeCloses() throws Exception {
		String id = issue("1", "c_name", "张三", "money", "120", "start_time", "2030-01-02");
		// Drawing 150 from the 200 balance leaves 50, which the hospital payment below spends to
		// 0.
		call("account.php", "account_will_draw", "pay_money", "150");
		app.setUserId(USER);
		pay_select pay = start(pay_select.class, new Intent().putExtra("inputType", "1").putExtra("rec_id", id)
				.putExtra("serviceid", "s1").putExtra("order_title", "普通陪诊").putExtra("pay_money", "120")
				.putExtra("account_money", "50"));
		// The amount still to pay is pay_money minus account_money: 120 − 50 = 70.0 here, and
		// 120.5 − 50.2 = 70.3 in the next case.
		assertEquals("实际支付：70.0元", text(pay, R.id.lab_will_pay));
		pay_select cents = start(pay_select.class, new Intent(pay.getIntent()).putExtra("pay_money", "120.5").putExtra("account_money", "50.2"));
		assertEquals("实际支付：70.3元", text(cents, R.id.lab_will_pay));
		pay.findViewById(R.id.line_wechat).performClick();
		pay.findViewById(R.id.btn_pay).performClick();
		// WeChat can be selected, but paying with it is refused.
		assertEquals("暂未开通微信支付！", ShadowToast.getTextOfLatestToast());

		pay.findViewById(R.id.line_hospital).performClick();
		assertEquals(R.drawable.pay_check, shadowOf(((android.widget.ImageView) pay.findViewById(R.id.img_hospital)).getDrawable()).getCreatedFromResId());
		// Paying at the hospital asks for confirmation; answer(true) accepts it, and the server
		// then records pay_type "5" and the balance becomes 0.
		pay.findViewById(R.id.btn_pay).performClick();
		answer(true);
		toastAfter("订单支付成功！");
		assertEquals("5", detail("get_peizhen_detail", id).getString("pay_type"));
		assertEquals("0", detail("get_peizhen_detail", id).getString("check_result"));
		assertEquals("0", accountField("money"));

		// pay_notice is started for a result; its finish button returns code 1, and delivering
		// that result back makes pay_select finish too.
		Intent asked = shadowOf(pay).peekNextStartedActivityForResult().intent;
		assertEquals("5", asked.getStringExtra("pay_type"));
		pay_notice notice = next(pay);
		waitFor(() -> text(notice, R.id.lab_phone).startsWith("服务电话："));
		assertEquals("服务电话：0571-88880000", text(notice, R.id.lab_phone));
		assertEquals("护士将在预约时间前联系您，请保持电话畅通。", text(notice, R.id.lab_notice));
		assertEquals("现场支付", text(notice, R.id.lab_state));
		assertEquals("付款金额：120元", text(notice, R.id.lab_pay_money));
		notice.findViewById(R.id.btn_finish).performClick();
		assertEquals(1, shadowOf(notice).getResultCode());
		shadowOf(pay).receiveResult(asked, 1, null);
		assertTrue(pay.isFinishing());
	}
}
