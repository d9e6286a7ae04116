package com.garrolor.g_ignitionmobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.LicenseActivity;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.common.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The phone's part in a run of the app under Robolectric: it launches the app as the home screen
 * does, through the manifest's launcher intent, and hands each started activity to the next.
 */
public final class Phone {

	/** The main screen that the last start brought up. */
	public static ActivityController<? extends Activity> mainScreen;

	/** Told of each screen that the launch shows, once it is up; the start command prints them. */
	public static Consumer<Activity> onScreen = activity -> { };

	private Phone() {
	}

	/** Taps the launcher icon: SplashActivity, then MainActivity; a first start agrees to the licence. */
	public static MainActivity startApp() {
		Application app = RuntimeEnvironment.getApplication();
		return startApp(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the app with the given intent to its launcher activity (a launch or a link). */
	public static MainActivity startApp(Intent intent) {
		// What a phone's system has: the battery state as a sticky broadcast, and an ANDROID_ID.
		Application app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		Activity splash = start(intent).get();
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		ActivityController<? extends Activity> main = start(shadowOf(splash).getNextStartedActivity());
		mainScreen = main;
		ShadowActivity.IntentForResult request = startedForResult(main.get(), LicenseActivity.class);
		if (request != null) {
			// The licence screen covers the main screen, whose result comes back before it resumes.
			main.pause().stop();
			Activity license = start(request.intent).get();
			tap(license.findViewById(R.id.btnOk));
			main.restart();
			shadowOf(main.get()).receiveResult(request.intent, shadowOf(license).getResultCode(), shadowOf(license).getResultIntent());
			main.resume();
			// TabHost selects its first tab as the tabs are added to a shown host; Robolectric's
			// TabHost shadow doesn't, so the phone's part selects it here.
			TabHost tabs = main.get().findViewById(android.R.id.tabhost);
			tabs.setCurrentTab(tabs.getCurrentTab());
			ShadowLooper.idleMainLooper();
		}
		placeTabIndicators(main.get().findViewById(android.R.id.tabhost));
		shadowOf(main.get()).clearNextStartedActivities();
		if (request != null) {
			onScreen.accept(main.get());
		}
		return (MainActivity) main.get();
	}

	/**
	 * TabHost puts each tab's indicator into its TabWidget, which selects the tab when one is
	 * tapped; Robolectric's TabHost shadow adds them to the host itself: move them where TabHost
	 * puts them.
	 */
	private static void placeTabIndicators(TabHost tabs) {
		TabWidget widget = tabs.getTabWidget();
		while (tabs.getChildCount() > 1) {
			View indicator = tabs.getChildAt(1);
			tabs.removeViewAt(1);
			widget.addView(indicator);
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		}
		ShadowLooper.idleMainLooper();
	}

	/** The next activity started for a result of the given class, passing over the others; or null. */
	public static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<? extends Activity> type) {
		ShadowActivity.IntentForResult request;
		do {
			request = shadowOf(activity).getNextStartedActivityForResult();
		} while (request != null && !type.getName().equals(request.intent.getComponent().getClassName()));
		return request;
	}

	/** Starts the activity an intent names, up to resumed and visible. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
			ShadowLooper.idleMainLooper();
			onScreen.accept(controller.get());
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A tap as a user makes it: past the app's double-tap guard, then the main looper runs. */
	public static void tap(View view) {
		passClickGuard();
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The app takes no second tap within a second of wall time: a user's next tap comes later. */
	public static void passClickGuard() {
		try {
			java.lang.reflect.Field clickTime = AppUtils.class.getDeclaredField("ClickTime");
			clickTime.setAccessible(true);
			clickTime.set(null, 0L);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the view is shown and lies wholly within the screen. */
	public static boolean onScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		DisplayMetrics screen = view.getResources().getDisplayMetrics();
		return view.isShown() && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
				&& at[0] + view.getWidth() <= screen.widthPixels && at[1] + view.getHeight() <= screen.heightPixels;
	}

	/** Lets the screen's animations run for a second, drawing a frame each 16 ms as a display does. */
	public static Bitmap settle(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			screen.draw(new Canvas(frame));
		}
		return frame;
	}

	/** What the screen shows: each shown text, button and switch, with whether it is enabled. */
	public static String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof SeekBar) {
			SeekBar bar = (SeekBar) view;
			out.append("slider ").append(view.getResources().getResourceEntryName(view.getId())).append(' ')
					.append(bar.getProgress()).append('/').append(bar.getMax()).append(view.isEnabled() ? "" : " (disabled)").append('\n');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0 || view.isClickable() && !(view instanceof ViewGroup)) {
			String kind = view.isClickable() ? (view instanceof CompoundButton ? "switch" : "button") : "text";
			String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			out.append(kind).append(" ").append(id).append(" \"").append(text.replace('\n', ' ')).append("\"");
			if (view instanceof CompoundButton) {
				out.append(((CompoundButton) view).isChecked() ? " on" : " off");
			}
			out.append(view.isEnabled() ? "" : " (disabled)").append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}
}
