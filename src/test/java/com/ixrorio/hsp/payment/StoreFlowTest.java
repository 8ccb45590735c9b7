/*
 * Walks each store flow that a buy command opens, with the store chosen by the HSP_STORE
 * configuration value, through its screens. It checks the onBuy lines each flow sends: success,
 * success with delivery JSON, cancel, not paid or store error. ServerRequestManager.setPaid
 * decides whether the payment server reports a purchase as paid, and the @After hook turns it off
 * so the paid state does not carry into the next test. start launches, logs in and resets the
 * counter that buys uses to read only the onBuy lines added since its last call. The restore test
 * also reads the per-transaction records in shared preferences and the items waiting for delivery.
 */
package com.ixrorio.hsp.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.itemdelivery.HSPItemDelivery;
import com.ixrorio.hsp.itemdelivery.model.ItemInfo;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.mycard.activity.MycardPgPaymentActivity;
import com.ixrorio.hsp.payment.mycard.activity.MycardPgWebViewActivity;
import com.ixrorio.hsp.payment.mycard.activity.MycardTopupActivity;
import com.ixrorio.hsp.payment.toastplay.activity.ToastPlayActivity;
import com.ixrorio.hsp.payment.tstore.TStorePurchase;
import com.skplanet.dodo.IapPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.SJLGPPP.GameHost;
import jp.quatenex.SJLGPPP.gameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The store flows that HSPPayment.purchase starts for the game's buy, each ending in one onBuy. */
@RunWith(RobolectricTestRunner.class)
public class StoreFlowTest {

	/**
	 * A paid purchase sends OK followed by DELIVERED, whose prefix stops at the start of the item
	 * JSON; the three failure prefixes stop before their message argument, so any text matches.
	 */
	private static final String OK = "native onBuy(0, 0, \"gem_100\", \"\")";
	private static final String DELIVERED = "native onBuy(0, 0, \"gem_100\", \"{";
	private static final String CANCEL = "native onBuy(524296, 0, \"\", ";
	private static final String NOT_PAID = "native onBuy(716801, 0, \"\", ";
	private static final String STORE_ERROR = "native onBuy(528387, 0, \"\", ";
	/**
	 * Count of onBuy lines already checked; buys advances it and start resets it.
	 */
	private int seen;

	@After
	public void unpaid() {
		// setPaid is static state, so it is reset after every test.
		ServerRequestManager.setPaid(false);
	}

	private void start(String store) throws Exception {
		GameHost.launch(true);
		GameHost.run("login");
		// Zero so that the next buys call reads from the first onBuy line of this launch.
		seen = 0;
		// Set after login, so only purchases use the chosen store.
		config().setValue("HSP_STORE", store);
	}

	private static HSPConfiguration config() {
		return HSPConfiguration.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The onBuy lines since the last call start with these prefixes, one each. */
	private void buys(String... prefixes) {
		List<String> all = GameHost.natives("onBuy(");
		// Only the lines after seen; a call with no prefixes asserts that none arrived.
		List<String> now = all.subList(seen, all.size());
		// The count is checked first, with the lines as the message, so extra or missing lines
		// show what did arrive.
		assertEquals(now.toString(), prefixes.length, now.size());
		for (int i = 0; i < prefixes.length; i++) {
			assertTrue(now.get(i), now.get(i).startsWith(prefixes[i]));
		}
		seen = all.size();
	}

	private static void assertGameOnTop() {
		assertTrue(String.valueOf(GameHost.top()), GameHost.top() instanceof gameActivity);
	}

	@Test
	public void mycardTopup() throws Exception {
		start("MYCARD");
		GameHost.run("buy|gem_100");
		assertTrue(GameHost.top() instanceof MycardTopupActivity);
		// Submitting with empty fields shows a toast and sends no onBuy, as buys() below confirms.
		GameHost.run("@click|hsp.payment.mycard.layout.submit");
		assertEquals("MYCARD ID is a required field.", ShadowToast.getTextOfLatestToast());
		GameHost.run("@type|hsp.payment.mycard.topup.inputid|card1");
		GameHost.run("@click|hsp.payment.mycard.layout.submit");
		assertEquals("MYCARD Password is a required field.", ShadowToast.getTextOfLatestToast());
		buys();
		GameHost.run("@type|hsp.payment.mycard.topup.inputpwd|secret");
		GameHost.run("@click|hsp.payment.mycard.layout.submit");
		// Both fields filled but unpaid: one not-paid line, and the screen closes back to the
		// game.
		buys(NOT_PAID);
		assertGameOnTop();

		ServerRequestManager.setPaid(true);
		GameHost.run("buy|gem_100");
		GameHost.run("@type|hsp.payment.mycard.topup.inputid|card1");
		GameHost.run("@type|hsp.payment.mycard.topup.inputpwd|secret");
		GameHost.run("@click|hsp.payment.mycard.layout.submit");
		// Paid: the success line, then the line with the delivered item.
		buys(OK, DELIVERED);
		assertGameOnTop();

		closeAndBackCancel();
	}

	/** Close and back on a MyCard screen each end the purchase as canceled. */
	private void closeAndBackCancel() throws Exception {
		// Each cancel sends exactly one line, with an empty item id.
		GameHost.run("buy|gem_500");
		GameHost.run("@click|hsp.payment.mycard.layout.close");
		buys(CANCEL);
		GameHost.run("buy|gem_500");
		GameHost.run("@back");
		buys(CANCEL);
		assertGameOnTop();
	}

	/** The method buttons of the list screen. */
	private static List<ImageButton> methods() {
		List<ImageButton> out = new ArrayList<ImageButton>();
		// Starts from the view with this id name and collects buttons nested at any depth, in tree
		// order.
		collect(GameHost.find("hsp.payment.mycard.layout"), out);
		return out;
	}

	private static void collect(View v, List<ImageButton> out) {
		// An ImageButton is taken without looking at its children.
		if (v instanceof ImageButton) {
			out.add((ImageButton) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Picks the first method and checks that the billing page opened with the prepared auth code. */
	private static WebView billingPage() throws Exception {
		methods().get(0).performClick();
		GameHost.settle();
		assertTrue(String.valueOf(GameHost.top()), GameHost.top() instanceof MycardPgWebViewActivity);
		// The auth code prepared by the list screen reaches the billing screen in the intent and
		// must end the loaded URL.
		String authCode = GameHost.top().getIntent().getStringExtra("authCode");
		assertFalse(authCode.isEmpty());
		WebView web = (WebView) GameHost.find("hsp.payment.mycard.layout.pg.webview.webviewer");
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("?AuthCode=" + authCode));
		return web;
	}

	/** The billing page reports its result through the "mycard" interface. */
	private static void pageResult(WebView web, String success) {
		// The page's JavaScript bridge is registered under the name mycard, and calling it
		// directly plays the page's part.
		Object mycard = shadowOf(web).getJavascriptInterface("mycard");
		((MycardPgWebViewActivity.GetJsonJavaScriptInterface) mycard).getPaymentResult(
				"{\"PaymentSuccess\":\"" + success + "\",\"MycardResultCode\":\"1\",\"MycardResultMessage\":\"m\"}");
		// settle lets the flow act on the result and return to the game.
		GameHost.settle();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void mycardMethodList() throws Exception {
		start("MYCARD_PG");
		// Three code|name entries joined by #, yet methods() finds only two buttons below.
		config().setValue("HSP_MYCARD_PG_LIST", "1001|INGAME#1009|NOLOGO#1003|TELECOM");
		GameHost.run("buy|gem_100");
		assertTrue(GameHost.top() instanceof MycardPgPaymentActivity);
		assertEquals(2, methods().size());
		WebView web = billingPage();
		// The billing server settles with the payment server (server to server), then the page says "Y".
		ServerRequestManager.setPaid(true);
		// addItem with paid on records the purchase as settled; paid goes off again before the
		// page answers, so the later success comes from that earlier record.
		ServerRequestManager.requestAddItem(PaymentStateManager.getCurrentPaymentHeader(), "", "");
		ServerRequestManager.setPaid(false);
		pageResult(web, "Y");
		buys(OK, DELIVERED);
		assertGameOnTop();

		// Any other page result asks the payment server (addItem), unpaid here.
		GameHost.run("buy|gem_500");
		pageResult(billingPage(), "N");
		buys(NOT_PAID);
		assertGameOnTop();

		// Closing the billing page, or a page that fails to load, hands "N" to the list: addItem too.
		GameHost.run("buy|gem_500");
		billingPage();
		GameHost.run("@back");
		buys(NOT_PAID);
		GameHost.run("buy|gem_500");
		web = billingPage();
		// A load failure is made by calling the page client's error callback directly.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://billing/");
		GameHost.settle();
		buys(NOT_PAID);
		assertGameOnTop();

		closeAndBackCancel();
	}

	@Test
	public void toastPlay() throws Exception {
		start("TOASTPLAY");
		GameHost.run("buy|gem_100");
		assertTrue(GameHost.top() instanceof ToastPlayActivity);
		GameHost.find("Do you want to buy this item?");
		GameHost.run("@click|Buy");
		// Unpaid on this store ends as a store error with a toast, not the not-paid line that the
		// list flows send.
		buys(STORE_ERROR);
		assertEquals("Payment was not completed.", ShadowToast.getTextOfLatestToast());
		assertGameOnTop();

		ServerRequestManager.setPaid(true);
		GameHost.run("buy|gem_100");
		GameHost.run("@click|Buy");
		buys(OK, DELIVERED);
		assertGameOnTop();

		GameHost.run("buy|gem_500");
		// No and back each cancel once.
		GameHost.run("@click|No");
		buys(CANCEL);
		GameHost.run("buy|gem_500");
		GameHost.run("@back");
		buys(CANCEL);
		assertGameOnTop();
	}

	/** Confirms the payment and closes the screen before the store's answer arrives; answers the txId. */
	private long interruptedPayment() throws Exception {
		GameHost.run("buy|gem_100");
		// Read right after buy, while this purchase's payment header is the current one.
		long txId = PaymentStateManager.getCurrentPaymentHeader().getTxId();
		GameHost.find("Buy").performClick();
		// Finishing the top screen right after the click ends the flow before the store answers;
		// the game gets a cancel, while the record keeps its prepareSeq.
		GameHost.top().finish();
		GameHost.settle();
		buys(CANCEL);
		assertTrue(record(txId).contains("prepareSeq"));
		return txId;
	}

	private static String record(long txId) {
		// Records are keyed tx.<id> in this preferences file; null means there is no record.
		return RuntimeEnvironment.getApplication().getSharedPreferences("hsp_payment_client_status", Context.MODE_PRIVATE)
				.getString("tx." + txId, null);
	}

	private static List<String> waitingItems() {
		final List<String> out = new ArrayList<String>();
		// Collects the item ids of every waiting delivery; the result argument is not checked.
		HSPItemDelivery.requestItemDelivery(new HSPItemDelivery.RequestItemDeliveryCallback() {
			@Override
			public void onRequestItemDelivery(HSPResult result, long transactionID, List<ItemInfo> itemList, String extra) {
				for (ItemInfo item : itemList) {
					out.add(item.getItemId());
				}
			}
		});
		// settle lets the delivery request answer before the list is read.
		GameHost.settle();
		return out;
	}

	@Test
	public void toastPlayRestore() throws Exception {
		start("TOASTPLAY");
		long unpaid = interruptedPayment();
		GameHost.run("login");
		// The next login drops the unpaid interrupted transaction, and there is nothing to
		// deliver.
		assertNull(record(unpaid));
		assertTrue(waitingItems().isEmpty());

		ServerRequestManager.setPaid(true);
		long paid = interruptedPayment();
		// The paid transaction is not delivered before the next login.
		assertTrue(waitingItems().isEmpty());
		GameHost.run("login");
		// After login the record has status CL500, and one gem_100 waits for delivery.
		assertTrue(record(paid), record(paid).contains("\"status\":\"CL500\""));
		assertEquals(1, waitingItems().size());
		assertEquals("gem_100", waitingItems().get(0));
		// Restore sends no onBuy.
		buys();
	}

	/** Children of the game's content: the store view is added there while it is open. */
	private static int gameContent() {
		// Counts the direct children of the game's content frame.
		return ((ViewGroup) GameHost.game().get().findViewById(android.R.id.content)).getChildCount();
	}

	@Test
	public void tStore() throws Exception {
		start("TSTORE");
		// Baseline count, compared after each flow to see the store view added and then removed.
		int shown = gameContent();
		GameHost.run("buy|gem_100");
		assertEquals(shown + 1, gameContent());
		GameHost.run("@click|Pay");
		buys(STORE_ERROR);
		assertEquals(shown, gameContent());

		ServerRequestManager.setPaid(true);
		GameHost.run("buy|gem_100");
		GameHost.find("Buy gem_100?");
		GameHost.run("@click|Pay");
		buys(OK, DELIVERED);
		assertEquals(shown, gameContent());

		GameHost.run("buy|gem_500");
		GameHost.run("@click|Cancel");
		buys(CANCEL);
		GameHost.run("buy|gem_500");
		GameHost.run("@back");
		buys(CANCEL);
		assertEquals(shown, gameContent());

		// The store refuses the request (no request bundle).
		Field plugin = TStorePurchase.class.getDeclaredField("mPlugin");
		plugin.setAccessible(true);
		plugin.set(TStorePurchase.getInstance(), new IapPlugin(RuntimeEnvironment.getApplication()) {
			@Override
			public Bundle sendPaymentRequest(String param, RequestCallback callback) {
				return null;
			}
		});
		GameHost.run("buy|gem_500");
		buys(STORE_ERROR);
		// The refusal ends in a store error and leaves no view behind.
		assertEquals(shown, gameContent());
	}
}
