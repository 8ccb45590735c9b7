package jp.quatenex.SJLGPPP;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovia.kakao.Natives;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host: does what the device and the native game do for gameActivity, and no more.
 * Run: mvn -q test -Dtest=GameHost -Dcommands=examples/session.txt
 * Each command line is one native call, name|arg|arg, or a finger on the top screen:
 * "@click|tag-or-text", "@type|tag|text", "@back". Tests use the same static helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {

	/** Classes whose static state outlives one game session in this process; reset() puts it back as it was at first. */
	private static final String[] STATEFUL = {
		"jp.quatenex.SJLGPPP.gameActivity", "com.cynovia.bubble.myWebView", "com.cynovia.WebActivity", "com.cynovia.Debug",
		"com.ixrorio.hsp.payment.toastplay.ToastPlayPurchase", "com.ixrorio.hsp.payment.tstore.TStorePurchase",
		"com.ixrorio.hsp.push.NPushBroker", "com.ixrorio.hsp.push.HSPPushManager",
		"jp.quatenex.common.android.notice.LineNoticeConfig", "jp.quatenex.common.android.notice.LineNotice",
		"jp.quatenex.line.freecoins.sdk.LineTracker", "com.nhn.npush.NPushService", "com.ixrorio.hsp.HSPUtil",
		"com.ixrorio.hsp.mashup.HSPMashupService", "com.ixrorio.hsp.ui.ResourceUtil", "com.ixrorio.hsp.ui.DialogManager",
		"com.ixrorio.hsp.ui.UiThreadUtil", "com.ixrorio.hsp.HSPCore", "com.ixrorio.hsp.payment.HSPPayment",
		"com.ixrorio.hsp.payment.core.manager.ServerRequestManager", "com.ixrorio.hsp.payment.core.manager.PaymentStateManager",
		"com.ixrorio.hsp.itemdelivery.HSPItemDelivery", "com.ixrorio.hsp.HSPMessage", "com.ixrorio.hsp.line.HSPLine",
		"com.ixrorio.hsp.core.HSPInternalState", "com.ixrorio.hsp.HSPConfiguration",
		"com.nhnent.gstore.sdk.common.activity.TPPaymentActivity", "com.skplanet.dodo.IapPlugin",
	};
	/**
	 * Each static, non-final field of the STATEFUL classes, with its value at the first reset() in
	 * this process. It is filled only once, so every later session starts from that first capture,
	 * not from where the last session left off.
	 */
	private static final Map<Field, Object> FIRST = new HashMap<Field, Object>();

	/**
	 * Every line written to System.out since the last reset(). App threads print too, so every
	 * access synchronizes on this list.
	 */
	private static final List<String> LINES = new ArrayList<String>();
	/**
	 * SCREENS, REQUESTS and INTENTS are parallel stacks: index 0 is gameActivity and the last
	 * entry is the top screen. Entry i in one list belongs with entry i in the others, so always
	 * add and remove them together.
	 */
	private static final List<ActivityController<? extends Activity>> SCREENS = new ArrayList<ActivityController<? extends Activity>>();
	private static final List<Integer> REQUESTS = new ArrayList<Integer>();
	private static final List<Intent> INTENTS = new ArrayList<Intent>();
	/**
	 * The real System.out. It is set on the first reset() only, so the recording wrapper is never
	 * wrapped again.
	 */
	private static PrintStream original;

	@Test
	public void session() throws Exception {
		String file = System.getProperty("commands", "examples/session.txt");
		launch(true);
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			// Only a '#' in the first column marks a comment. "  # x" is still run as a command.
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				run(line);
			}
		}
	}

	/** Starts the game as the launcher does, with or without a mounted storage card. */
	public static gameActivity launch(boolean cardMounted) {
		// Reset comes first, so static state from an earlier test cannot reach this launch.
		reset();
		ShadowEnvironment.setExternalStorageState(cardMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		return start();
	}

	/** Closes the game's screen, as Back does, and starts it again while the process and its static state live on. */
	public static gameActivity relaunch() {
		// finish() comes before the lifecycle steps, so isFinishing() is already true during
		// onPause, onStop and onDestroy, as after Back.
		game().get().finish();
		game().pause().stop().destroy();
		SCREENS.clear();
		REQUESTS.clear();
		INTENTS.clear();
		return start();
	}

	private static gameActivity start() {
		ActivityController<gameActivity> game = Robolectric.buildActivity(gameActivity.class);
		// The entry is pushed before setup(), so game() and top() already answer this screen while
		// it starts. -1 means this screen hands no result back.
		SCREENS.add(game);
		REQUESTS.add(-1);
		INTENTS.add(game.getIntent());
		game.setup();
		settle();
		return game.get();
	}

	/** Runs one command line and lets the app's work finish. Answers a native call's return value. */
	public static Object run(String line) throws Exception {
		System.out.println("> " + line);
		// Limit -1 keeps trailing empty fields. "f|a|" gives f, a and "", which is two arguments,
		// not one.
		String[] part = line.split("\\|", -1);
		Object ret = null;
		if (part[0].equals("@click")) {
			find(part[1]).performClick();
		} else if (part[0].equals("@type")) {
			((EditText) find(part[1])).setText(part[2]);
		} else if (part[0].equals("@back")) {
			back();
		} else {
			ret = callNative(part);
		}
		// Settling after every command means callbacks have run and new screens are open before
		// the next line.
		settle();
		return ret;
	}

	private static Object callNative(String[] part) throws Exception {
		for (Method m : Natives.class.getMethods()) {
			// Overloads are matched by name and argument count only. If two share a count, the
			// first in getMethods() order wins, and that order is not specified.
			if (m.getName().equals(part[0]) && m.getParameterTypes().length == part.length - 1) {
				Class<?>[] types = m.getParameterTypes();
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String a = part[i + 1];
					// Numbers are parsed with valueOf, which throws NumberFormatException on bad
					// text. Boolean.valueOf gives false for anything but "true", ignoring case.
					// Other parameter types get the raw String.
					args[i] = types[i] == int.class ? Integer.valueOf(a) : types[i] == long.class ? Long.valueOf(a)
							: types[i] == float.class ? Float.valueOf(a) : types[i] == boolean.class ? Boolean.valueOf(a) : a;
				}
				// invoke with a null target works only for static methods.
				Object ret = m.invoke(null, args);
				if (m.getReturnType() != void.class) {
					System.out.println("  = " + ret);
				}
				return ret;
			}
		}
		throw new IllegalArgumentException("no native call " + part[0] + " with " + (part.length - 1) + " arguments");
	}

	/**
	 * Lets the main looper and background work finish, opens the activities and services that the
	 * app started, and closes finished screens, handing their result back to the screen below.
	 */
	public static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		int quiet = 0;
		// The loop stops after 8 rounds in a row with nothing to do, or after 400 rounds in all.
		// An idle app costs about 8 × 15 ms = 120 ms.
		for (int round = 0; round < 400 && quiet < 8; round++) {
			// Busy is measured before idle(), so work that idle() runs still counts for this
			// round.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || working();
			shadowOf(Looper.getMainLooper()).idle();
			org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(SCREENS.get(0).get()).getNextStartedActivityForResult();
			if (started != null) {
				open(started.intent, started.requestCode);
				// A screen or service that was just opened keeps the loop going, so its own
				// startup work gets further rounds.
				busy = true;
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				startService(service);
				busy = true;
			}
			busy |= closeFinished();
			quiet = busy ? 0 : quiet + 1;
			try {
				// The sleep gives background threads time to run between rounds.
				Thread.sleep(busy ? 1 : 15);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** True while the platform pool or an AsyncTask still runs work. */
	private static boolean working() {
		try {
			// The pool is a private static field, so it is read by reflection. A missing class or
			// field ends in IllegalStateException.
			Field pool = Class.forName("com.ixrorio.hsp.core.HSPThreadPoolManager").getDeclaredField("sPool");
			pool.setAccessible(true);
			ThreadPoolExecutor hsp = (ThreadPoolExecutor) pool.get(null);
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// Running and queued tasks in both pools count as work.
			return hsp.getActiveCount() + hsp.getQueue().size() + tasks.getActiveCount() + tasks.getQueue().size() > 0;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void open(Intent intent, int requestCode) {
		try {
			// An implicit intent opens the app's activity whose intent filter matches it (e.g. an action of the manifest).
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
			System.out.println("  [screen " + cls.getSimpleName() + "]");
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			SCREENS.add(c);
			REQUESTS.add(requestCode);
			INTENTS.add(intent);
			// The entries are pushed before setup(), so the new screen is already on top while it
			// starts.
			c.setup();
		} catch (ClassNotFoundException | NullPointerException e) {
			System.out.println("  [intent " + intent + "]");
		}
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Each service is built afresh, with flags 0 and startId 1. It is never destroyed
			// here.
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException | NullPointerException e) {
			System.out.println("  [service intent " + intent + "]");
		}
	}

	private static boolean closeFinished() {
		boolean closed = false;
		// The walk goes top-down and stops above index 0, so the game's screen is never closed
		// here. Going downward keeps lower indices valid after remove().
		for (int i = SCREENS.size() - 1; i > 0; i--) {
			Activity a = SCREENS.get(i).get();
			if (a.isFinishing() || a.isDestroyed()) {
				int request = REQUESTS.get(i);
				Intent intent = INTENTS.get(i);
				// A screen that is finishing but not yet destroyed is driven through pause, stop
				// and destroy. One that is already destroyed skips this.
				if (!a.isDestroyed()) {
					SCREENS.get(i).pause().stop().destroy();
				}
				SCREENS.remove(i);
				REQUESTS.remove(i);
				INTENTS.remove(i);
				// After remove(i), index i - 1 is the screen below. Negative request codes hand no
				// result back.
				if (request >= 0) {
					shadowOf(SCREENS.get(i - 1).get()).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				closed = true;
			}
		}
		return closed;
	}

	/** The activity on top. */
	public static Activity top() {
		// This throws if no screen was started yet.
		return SCREENS.get(SCREENS.size() - 1).get();
	}

	/** The controller of the game's activity, for lifecycle steps (pause, resume). */
	public static ActivityController<? extends Activity> game() {
		return SCREENS.get(0);
	}

	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is considered. Once it is dismissed, find() and back() fall
		// through to the top screen.
		return d != null && d.isShowing() ? d : null;
	}

	/** Finds a view on the top screen (a shown dialog first) by tag, else by its text. */
	public static View find(String key) {
		Dialog d = dialog();
		View root = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
		// Tags are tried before text, so a tag equal to another view's text wins.
		View v = root.findViewWithTag(key);
		if (v == null) {
			v = byText(root, key);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + key + " on " + (d != null ? "dialog" : top()));
		}
		return v;
	}

	private static View byText(View v, String text) {
		// contentEquals compares characters, so styled text matches too. The search is depth-first
		// and the first match in child order is returned.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = byText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses and releases the back key on the top screen. */
	public static void back() {
		Dialog d = dialog();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		if (d != null) {
			d.dispatchKeyEvent(down);
			d.dispatchKeyEvent(up);
		} else {
			top().dispatchKeyEvent(down);
			top().dispatchKeyEvent(up);
		}
	}

	/** Lines printed since the game was launched (commands, native callbacks, logs). */
	public static List<String> lines() {
		synchronized (LINES) {
			return new ArrayList<String>(LINES);
		}
	}

	/** The native callbacks printed since launch whose text starts with "native " + prefix. */
	public static List<String> natives(String prefix) {
		List<String> out = new ArrayList<String>();
		for (String l : lines()) {
			if (l.startsWith("native " + prefix)) {
				out.add(l);
			}
		}
		return out;
	}

	/** Clears static state left by an earlier session in this process and starts recording output. */
	private static void reset() {
		try {
			if (FIRST.isEmpty()) {
				for (String name : STATEFUL) {
					for (Field f : Class.forName(name).getDeclaredFields()) {
						// Final fields are skipped because they cannot be set.
						if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
							f.setAccessible(true);
							FIRST.put(f, f.get(null));
						}
					}
				}
			}
			for (Map.Entry<Field, Object> e : FIRST.entrySet()) {
				// The captured references are assigned back. A captured object, such as a
				// collection, is the same instance, so changes made inside it are not undone.
				e.getKey().set(null, e.getValue());
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		SCREENS.clear();
		REQUESTS.clear();
		INTENTS.clear();
		synchronized (LINES) {
			LINES.clear();
		}
		// The output wrapper is installed once per process. LINES is cleared on every reset, so it
		// only holds the current session.
		if (original == null) {
			original = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				private final ByteArrayOutputStream line = new ByteArrayOutputStream();

				@Override
				public synchronized void write(int b) {
					original.write(b);
					// Bytes are gathered up to '\n' and decoded as one UTF-8 line, so multi-byte
					// characters are not split. Text after the last '\n' is not yet in LINES.
					if (b == '\n') {
						synchronized (LINES) {
							LINES.add(new String(line.toByteArray(), StandardCharsets.UTF_8));
						}
						line.reset();
					} else {
						line.write(b);
					}
				}
			}, true));
		}
	}
}
