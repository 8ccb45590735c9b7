/*
 * Drives the game host through its social commands (login, local user, resume, unregister,
 * friends, messages, timeline, boards, URL) and checks the native callback lines that each command
 * records. Every test starts with GameHost.launch(true), sends commands through GameHost.run and
 * reads the recorded lines back through GameHost.natives. Each line carries status numbers and a
 * quoted last argument, often JSON. Network loss is made by clearing the active network info of
 * the shadowed ConnectivityManager, and a suspended session by pausing the game and settling. The
 * helpers natives, last and json turn the recorded lines into a list, the latest line and a parsed
 * object.
 */
package com.cynovia.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.line.HSPLine;
import com.ixrorio.hsp.line.HSPLineProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.SJLGPPP.GameHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The game's social calls through Natives, LineManager and the platform stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LineManagerTest {

	/**
	 * Network info captured when the network is switched off and put back when it is switched on;
	 * static so it survives between the two calls, and null until network(false) has run once.
	 */
	private static NetworkInfo saved;

	/** Switches the device's network off or back on. */
	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			// Only the off switch saves, so calling network(true) before any network(false)
			// restores null and leaves the device offline.
			saved = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? saved : null);
	}

	private static List<String> natives(String name) {
		// Appends "(" so the filter uses the call form of the name, as in native onLogin(0, 1, 0,
		// "").
		return GameHost.natives(name + "(");
	}

	private static String last(String name) {
		List<String> l = natives(name);
		// Fails on an empty list, since get(-1) throws, so call it only after a command that
		// reports through this callback.
		return l.get(l.size() - 1);
	}

	/** The JSON text of a callback's last (string) argument. */
	private static JSONObject json(String line) throws Exception {
		// Cuts from just after the first double quote to just before the last one, so quotes
		// inside the JSON stay in place.
		return new JSONObject(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
	}

	@Test
	public void loginReadsConfigurationAndLocalUser() throws Exception {
		GameHost.launch(true);
		// Before any login the init-login flag is false.
		assertEquals(false, GameHost.run("isCompletedInitLogin"));
		GameHost.run("login");
		// Comparing against a one-element list also proves that exactly one onLogin was sent.
		assertEquals(Arrays.asList("native onLogin(0, 1, 0, \"\")"), natives("onLogin"));
		assertEquals(false, GameHost.run("isAlpha"));
		// Comes from the configured game server address; loginWithoutNetworkOrServerAddressFails
		// clears that value to reach the error path.
		assertEquals("http://127.0.0.1:8080/game", GameHost.run("getGameServerUrl"));
		assertEquals(true, GameHost.run("hasTocken"));
		assertEquals(true, GameHost.run("isCompletedInitLogin"));

		GameHost.run("localuser");
		String local = last("onLocalUser");
		assertTrue(local, local.startsWith("native onLocalUser(0, 0, 0, "));
		JSONObject me = json(local);
		// The local user's id is the member number written as a decimal string.
		assertEquals(Long.toString(HSPCore.getInstance().getMemberNo()), me.getString("id"));
		assertEquals("Player", me.getString("nickname"));
		assertEquals("http://profile.invalid/u0001.png", me.getString("profile_image_url"));
		assertEquals("u0001", me.getString("mid"));

		// Once completed, a later failed login leaves the first login completed.
		network(false);
		GameHost.run("login");
		assertEquals("native onLogin(1, 0, 65537, \"network unavailable\")", last("onLogin"));
		assertEquals(true, GameHost.run("isCompletedInitLogin"));
	}

	@Test
	public void loginWithoutNetworkOrServerAddressFails() throws Exception {
		GameHost.launch(true);
		network(false);
		GameHost.run("login");
		assertEquals("native onLogin(1, 0, 65537, \"network unavailable\")", last("onLogin"));
		// A login that fails for lack of network leaves no token, no completed flag and no server
		// URL.
		assertEquals(false, GameHost.run("hasTocken"));
		assertEquals(false, GameHost.run("isCompletedInitLogin"));
		assertNull(GameHost.run("getGameServerUrl"));

		// Online, but no game server address configured: one onLogin, ERROR.
		network(true);
		// Clearing this value is what separates the second failure from the first: this time the
		// network is present and the address is missing.
		HSPConfiguration.getInstance(RuntimeEnvironment.getApplication()).setValue("HSP_SERVERNAME_GAMESVR", null);
		GameHost.run("login");
		// Two lines in total, the offline one and this one, so the missing address is reported
		// once.
		assertEquals(2, natives("onLogin").size());
		assertEquals("native onLogin(1, 1, 0, \"\")", last("onLogin"));
		assertNull(GameHost.run("getGameServerUrl"));
		assertEquals(false, GameHost.run("isCompletedInitLogin"));
	}

	@Test
	public void resumeReportsMemberChangeAndPauseSuspends() throws Exception {
		GameHost.launch(true);
		GameHost.run("resume");
		// Resume before any login sends no onResume.
		assertTrue(natives("onResume").isEmpty());

		// A failed login, then the network comes back: the first resume finds a new member.
		network(false);
		GameHost.run("login");
		network(true);
		GameHost.run("resume");
		GameHost.run("resume");
		// Only the first resume after the network returns reports the member change (last number
		// 1); the second finds the same member and reports 0.
		assertEquals(Arrays.asList("native onResume(0, 0, 1, \"\")", "native onResume(0, 0, 0, \"\")"), natives("onResume"));

		// Pausing while online suspends the session: the local user needs a login again.
		GameHost.game().pause();
		// settle lets the work queued by the pause run before the next command reads the session.
		GameHost.settle();
		GameHost.run("localuser");
		assertEquals(Arrays.asList("native onLocalUser(1, 0, 4105, \"\")"), natives("onLocalUser"));
	}

	@Test
	public void unregisterResetsTheAccount() throws Exception {
		GameHost.launch(true);
		GameHost.run("login");
		GameHost.run("localuser");
		// Captured before the reset so that the new member's id can be compared with it.
		String before = json(last("onLocalUser")).getString("id");

		GameHost.run("unregister");
		assertEquals(Arrays.asList("native onUnregister(0, 0, 0, \"\")"), natives("onUnregister"));
		// The reset while logged in logs back in: a new member, reported as status 1.
		assertEquals(Arrays.asList("native onResume(0, 0, 1, \"\")"), natives("onResume"));
		GameHost.run("localuser");
		String after = json(last("onLocalUser")).getString("id");
		assertNotEquals(before, after);
		// The reset makes a different member, and its number is the one HSPCore now holds.
		assertEquals(Long.toString(HSPCore.getInstance().getMemberNo()), after);

		GameHost.run("logout");
		// Logout drops the token.
		assertEquals(false, GameHost.run("hasTocken"));
	}

	@Test
	public void friendsArriveInPagesAndFailedPageSendsEmpty() throws Exception {
		GameHost.launch(true);
		List<HSPLineProfile> friends = new ArrayList<HSPLineProfile>();
		for (int i = 0; i < 450; i++) {
			// Profiles with i % 3 == 2 get id -1 and the others 200000000 + i, so 450 profiles
			// split into 150 with -1 and 300 with real ids, the sizes checked below.
			friends.add(new HSPLineProfile(i % 3 == 2 ? -1L : 200000000L + i, "f" + i, "F" + i, "http://p.invalid/f" + i));
		}
		// Installs the local account and its friends before login, so the friends request has all
		// 450 profiles to page through.
		HSPLine.setAccounts("u0001", "Player", "http://p.invalid/me", friends);
		GameHost.run("login");

		// The session is suspended (game paused) after the first page was asked for.
		Natives.friends();
		GameHost.game().pause();
		GameHost.settle();
		// The failed page sends one onFriends with no list, carrying the same code the local user
		// gets after a pause.
		assertEquals(Arrays.asList("native onFriends(1, 0, 4105, \"\")"), natives("onFriends"));

		GameHost.game().resume();
		GameHost.run("resume");
		GameHost.run("friends");
		// The earlier failure line plus one success line that holds every page merged.
		assertEquals(2, natives("onFriends").size());
		String line = last("onFriends");
		assertTrue(line, line.startsWith("native onFriends(0, 0, 0, "));
		JSONArray app = json(line).getJSONArray("app_friends_info");
		JSONArray other = json(line).getJSONArray("friends_info");
		assertEquals(300, app.length());
		assertEquals(150, other.length());
		JSONObject a = app.getJSONObject(0);
		assertEquals("200000000", a.getString("id"));
		assertEquals("f0", a.getString("friend_nickname"));
		assertEquals("F0", a.getString("nickname"));
		assertEquals("http://p.invalid/f0", a.getString("profile_image_url"));
		// Profiles with id -1 land in friends_info, where the id field holds the profile's mid; f2
		// (i = 2) is the first of them.
		assertEquals("f2", other.getJSONObject(0).getString("id"));
		// The last app friend is i = 448, the largest i below 450 with i % 3 != 2.
		assertEquals("200000448", app.getJSONObject(299).getString("id"));
		// The last other friend is i = 449, because 449 % 3 == 2.
		assertEquals("f449", other.getJSONObject(149).getString("id"));
	}

	@Test
	public void messagesAndTimelineLogInOnceWhenNeeded() throws Exception {
		GameHost.launch(true);
		// No session yet: 4105, a silent login, one resend.
		GameHost.run("message|u1234|Hi there|sc|alt");
		// A single onMessage line shows that the retry happens inside the call.
		assertEquals(Arrays.asList("native onMessage(0, 0, 0, \"\")"), natives("onMessage"));
		GameHost.run("messageCurPopup|u5678|Hi|sc|alt");
		assertEquals(Arrays.asList("native onMessageCurPopup(0, 0, 0, \"\")"), natives("onMessageCurPopup"));
		GameHost.run("message|u0000|Hi|sc|alt");
		// An unknown receiver reports failure, with the mid in the reason text.
		assertEquals("native onMessage(1, 0, 196609, \"unknown receiver mid: u0000\")", last("onMessage"));

		// Suspended session: the timeline post logs in again and is sent once more.
		GameHost.game().pause();
		GameHost.settle();
		GameHost.run("registerTimeline|7|stage 3|Cleared|I cleared stage 3|http://p.invalid/t.png");
		assertEquals(Arrays.asList("native onTimeline(0, 0, 0, \"\")"), natives("onTimeline"));
		// The login done inside the call sends no onLogin.
		assertTrue(natives("onLogin").isEmpty());
	}

	@Test
	public void boardsShowAfterALoginAttempt() throws Exception {
		GameHost.launch(true);
		GameHost.run("openNotice");
		// Before any login attempt, openNotice shows no dialog.
		assertNull(ShadowDialog.getLatestDialog());

		network(false);
		// A failed login attempt is enough to open the boards, even offline.
		GameHost.run("login");
		// Each row holds the command, then two texts that GameHost.find must locate in the board
		// that opens.
		String[][] boards = { { "openNotice", "Notice", "notice" }, { "openHelp", "Help", "help" },
				{ "openTerms|1", "Terms of Service", "LGPPP_sikin" }, { "openTerms|2", "Terms of Service", "LGAPP_ebiz_rules" } };
		for (String[] b : boards) {
			GameHost.run(b[0]);
			GameHost.find(b[1]);
			GameHost.find(b[2]);
			// Back must close the dialog so that the next row opens a fresh one and
			// getLatestDialog refers to it.
			GameHost.run("@back");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void lineUrlOpensPlatformWebView() throws Exception {
		GameHost.launch(true);
		GameHost.run("oepnUrlFromLine|http://127.0.0.1:9/event.html");
		WebView web = webView(GameHost.top().getWindow().getDecorView());
		// The shadow WebView records the URL it was asked to load rather than fetching it, so
		// nothing needs to listen on port 9.
		assertEquals("http://127.0.0.1:9/event.html", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView, visiting children in
	 * index order, or null if there is none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		// The loop re-checks ViewGroup on every pass, so a plain View skips the loop and gets
		// null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}
}
