package com.garrolor.g_ignitionmobile.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.activity.UserActivity;
import com.garrolor.g_ignitionmobile.adapter.DoubleArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.web.WebStandIn;

/**
 * A phone for the web-service jobs: the app started as from the launcher, with the stand-in web
 * service running. The WebView renders nothing here, so a page is fetched and its forms posted
 * as the WebView would (cookies through the app's CookieManager), and the app's WebViewClient is
 * driven with the g-ignition-coop:// state the page goes to.
 */
public abstract class WebPhone extends AppTestBase {

	private Thread.UncaughtExceptionHandler handlerBefore;
	protected ActivityController<MainActivity> mainController;

	@Before
	public void startWebService() {
		WebStandIn.start();
		handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
	}

	/** MainActivity makes its crash handler the default of the whole JVM: a new process would not keep it. */
	@After
	public void restoreCrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
	}

	/** The app started from the launcher (Phone.startApp), its main screen's controller kept. */
	@SuppressWarnings("unchecked")
	protected MainActivity start() {
		MainActivity main = Phone.startApp();
		mainController = (ActivityController<MainActivity>) Phone.mainScreen;
		return main;
	}

	/**
	 * Logs in on the log-in page: an account made on the add page, then UserActivity as the drawer
	 * starts it, its form posted and its login_finish state followed; MainActivity gets the result
	 * and resumes.
	 */
	protected void logIn(MainActivity main, String mail, String nickname) {
		submit("/page/add", Map.of("e_mail", mail, "password", "pw", "nickname", nickname));
		main.startActivityForResult(new Intent(main, UserActivity.class).putExtra("login_flg", false), 2346);
		finishLogIn(main, mail);
	}

	/** The log-in page of the UserActivity that MainActivity started, then back to MainActivity. */
	protected void finishLogIn(MainActivity main, String mail) {
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(2346, started.requestCode);
		mainController.pause().stop();
		UserActivity user = Robolectric.buildActivity(UserActivity.class, started.intent).setup().get();
		WebView web = user.findViewById(R.id.web_user);
		assertTrue(page(web).contains("action=\"/page/login\""));
		String done = submit("/page/login", Map.of("e_mail", mail, "password", "pw"));
		assertTrue(navigate(web, state(done, "login_finish")));
		assertTrue(user.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(user).getResultCode(), null);
		mainController.restart().resume();
		idle();
	}

	/** Starts the activity the given one started last, as Android would. */
	protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Taps a row of the drawer's list. */
	protected static void drawer(MainActivity main, int row) {
		ListView list = main.findViewById(R.id.navisListView);
		Phone.passClickGuard();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
	}

	protected static String drawerRow(MainActivity main, int row) {
		ListView list = main.findViewById(R.id.navisListView);
		return ((DoubleArrayList) list.getAdapter().getItem(row)).getMainText();
	}

	/** Runs the main looper until the condition holds (background requests answer meanwhile). */
	protected static void waitFor(BooleanSupplier condition) {
		for (long t = System.currentTimeMillis() + 10000; System.currentTimeMillis() < t; ) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	// ---- the WebView's part ----

	/** The page the WebView loads last, fetched as the WebView fetches it. */
	protected static String page(WebView view) {
		return http(shadowOf(view).getLastLoadedUrl(), null);
	}

	/** Submits a page's form (POST to its action) with the fields a user fills in. */
	protected static String submit(String action, Map<String, String> fields) {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> f : fields.entrySet()) {
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(f.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(f.getValue(), StandardCharsets.UTF_8));
		}
		return http(WebStandIn.BASE + action, body.toString());
	}

	/** The g-ignition-coop://state... URL in a page (its links and its onload script). */
	protected static String state(String html, String state) {
		Matcher m = Pattern.compile("g-ignition-coop://" + Pattern.quote(state) + "[^\"']*").matcher(html);
		if (!m.find()) {
			throw new AssertionError("no " + state + " in " + html);
		}
		return m.group().replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
	}

	/** The page navigates the WebView: the app's WebViewClient decides (API 24+ overload). */
	protected static boolean navigate(WebView view, String url) {
		boolean consumed = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url));
		idle();
		return consumed;
	}

	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
		};
	}

	private static String http(String url, String formBody) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			if (formBody != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream os = c.getOutputStream()) {
					os.write(formBody.getBytes(StandardCharsets.UTF_8));
				}
			}
			assertEquals(url, 200, c.getResponseCode());
			for (Map.Entry<String, java.util.List<String>> h : c.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
					for (String s : h.getValue()) {
						CookieManager.getInstance().setCookie(url, s);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				in.transferTo(out);
			}
			return out.toString(StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
