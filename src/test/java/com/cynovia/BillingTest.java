/*
 * Drives purchases end to end through GameHost commands. buy, consume and hasPurchase strings run
 * as if sent from the game, screen taps are simulated with @click and @type, and results are read
 * back from the native callback lines GameHost recorded. ServerRequestManager.setPaid switches
 * whether payment is granted, and the @After hook resets it to false so each test starts unpaid.
 * The first test covers a paid purchase, the owned and consumed states and store shutdown. The
 * second covers the no-network and unpaid failures.
 */
package com.cynovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.tstore.TStorePurchase;
import com.skplanet.dodo.IapPlugin;

import java.util.Arrays;
import java.util.List;

import jp.quatenex.SJLGPPP.GameHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Purchases: buy, consume and hasPurchase through Billing, the payment stand-in and item delivery. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@After
	public void unpaid() {
		ServerRequestManager.setPaid(false);
	}

	/**
	 * The "(" is appended so the lookup asks only for calls of exactly this name.
	 */
	private static List<String> natives(String name) {
		return GameHost.natives(name + "(");
	}

	/** The items listed in the receipt (last string argument) of an onBuy line. */
	private static JSONArray receiptItems(String line) throws Exception {
		// Takes the text between the first "\", \"" and the final quote, which is the fourth
		// argument. Example: native onBuy(0, 0, "gem_100", "{...}") gives {...}.
		String receipt = line.substring(line.indexOf("\", \"") + 4, line.lastIndexOf('"'));
		return new JSONObject(receipt).getJSONArray("items");
	}

	@Test
	public void buyDeliverConsume() throws Exception {
		GameHost.launch(true);
		// Selects TSTORE as the store for this test's purchases.
		HSPConfiguration.getInstance(RuntimeEnvironment.getApplication()).setValue("HSP_STORE", "TSTORE");
		ServerRequestManager.setPaid(true);
		GameHost.run("buy|gem_100");
		GameHost.run("@click|Pay");
		List<String> buys = natives("onBuy");
		// Two onBuy lines are expected: the first with an empty receipt when the buy starts, the
		// second carrying the receipt once Pay is clicked.
		assertEquals(2, buys.size());
		assertEquals("native onBuy(0, 0, \"gem_100\", \"\")", buys.get(0));
		assertTrue(buys.get(1), buys.get(1).startsWith("native onBuy(0, 0, \"gem_100\", \"{"));
		JSONArray items = receiptItems(buys.get(1));
		assertEquals(1, items.length());
		assertEquals("gem_100", items.getJSONObject(0).getString("itemId"));
		assertEquals(true, GameHost.run("hasPurchase|gem_100"));
		assertEquals(false, GameHost.run("hasPurchase|gem_500"));

		// Owned: answered from the inventory, no new payment.
		PaymentHeader charged = PaymentStateManager.getCurrentPaymentHeader();
		// The third onBuy line repeats the second exactly, and the current header stays the same
		// object, so no new payment was prepared.
		GameHost.run("buy|gem_100");
		assertEquals(Arrays.asList(buys.get(0), buys.get(1), buys.get(1)), natives("onBuy"));
		assertSame(charged, PaymentStateManager.getCurrentPaymentHeader());

		GameHost.run("consume|gem_100");
		// Consume reports 1 as its second argument, where buy reported 0.
		assertEquals(Arrays.asList("native onConsume(0, 1, \"gem_100\", \"\")"), natives("onConsume"));
		assertEquals(false, GameHost.run("hasPurchase|gem_100"));

		// The consumed item's delivery is finished: the next purchase delivers only the new item.
		GameHost.run("buy|gem_100");
		GameHost.run("@click|Pay");
		buys = natives("onBuy");
		// Five lines in all: two from the first purchase, one from the owned repeat, and two from
		// the new purchase. The new receipt lists one item whose itemSequence is larger than the
		// first one's.
		assertEquals(5, buys.size());
		items = receiptItems(buys.get(4));
		assertEquals(1, items.length());
		assertTrue(items.getJSONObject(0).getLong("itemSequence") > receiptItems(buys.get(1)).getJSONObject(0).getLong("itemSequence"));

		// Closing the game closes the store.
		IapPlugin plugin = TStorePurchase.getInstance().getPlugin();
		// The full pause, stop and destroy sequence must reach closePaymentService, so getPlugin
		// then builds a different object.
		GameHost.game().pause().stop().destroy();
		assertNotSame(plugin, TStorePurchase.getInstance().getPlugin());
	}

	@Test
	public void failuresReportTheirCodes() throws Exception {
		GameHost.launch(true);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, buy fails before any onBuy and reports CODE_NETWORK_UNAVAILABLE
		// through onSingeOuted. The saved network is put back for the unpaid case.
		shadowOf(cm).setActiveNetworkInfo(null);
		GameHost.run("buy|gem_100");
		assertEquals(Arrays.asList("native onSingeOuted(0, " + HSPResult.CODE_NETWORK_UNAVAILABLE + ")"), natives("onSingeOuted"));
		assertEquals(0, natives("onBuy").size());
		shadowOf(cm).setActiveNetworkInfo(network);

		// Unpaid (the default): the store flow (MyCard top-up) ends with addItem's code.
		GameHost.run("buy|gem_100");
		// Fills the top-up form's id and password fields by resource name, then submits it.
		GameHost.run("@type|hsp.payment.mycard.topup.inputid|card1");
		GameHost.run("@type|hsp.payment.mycard.topup.inputpwd|secret");
		GameHost.run("@click|hsp.payment.mycard.layout.submit");
		List<String> buys = natives("onBuy");
		assertEquals(1, buys.size());
		// The single onBuy carries CODE_NOT_PAID and an empty product id.
		assertTrue(buys.get(0), buys.get(0).startsWith("native onBuy(" + ServerRequestManager.CODE_NOT_PAID + ", 0, \"\", "));
		assertEquals(false, GameHost.run("hasPurchase|gem_100"));

		GameHost.run("consume|gem_100");
		// Consuming an item that was never granted reports ITEM_NOT_OWNED with an empty product
		// id.
		assertEquals(Arrays.asList("native onConsume(" + Billing.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED + ", 1, \"\", \"\")"),
				natives("onConsume"));
	}
}
