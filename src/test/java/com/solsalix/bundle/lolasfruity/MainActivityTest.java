/*
 * Drives MainActivity under Robolectric with fake installed packages, a fake running-task list and
 * an optional receiver that answers the play query, then checks which dialog, broadcast, started
 * activity or preference each bundle state leads to. Tests call install, run and answer to set up
 * that state, then launch, which resets the dialog record and drains the main looper before
 * assertions. The application, package manager and preferences carry over between launches inside
 * one test, so a later launch sees what an earlier one stored.
 */
package com.solsalix.bundle.lolasfruity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxPushwoosh;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Package names of the bundle manager variants; bundleIsTheFirstInstalledOfProEduConsumer
	 * expects the query to go to pro before edu before consumer.
	 */
	private static final String PRO = "com.solsalix.bundle.manager.pro";
	private static final String EDU = "com.solsalix.bundle.manager.edu";
	private static final String CONSUMER = "com.solsalix.bundle.manager";
	/**
	 * The system UI flags the game view must carry after startup and again after focus returns.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow through which tests add packages, remove them and register activities and intent
	 * filters.
	 */
	private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
	/**
	 * The text the play-query receiver returns; while it is still null no receiver has been
	 * registered.
	 */
	private String reply;

	/**
	 * Registers a minimal installed package whose data directory is a folder named after it
	 * beneath the app's own data directory.
	 */
	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.dataDir = app.getDataDir() + "/" + pkg;
		packages.installPackage(info);
	}

	/**
	 * Replaces the task list with one task per given package, each based on pkg + ".Main"; with no
	 * arguments the list becomes empty.
	 */
	private void run(String... runningPackages) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		for (String pkg : runningPackages) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = new ComponentName(pkg, pkg + ".Main");
			tasks.add(task);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	/** Answers the play query as the bundle manager would, from now on with the given result. */
	private void answer(String result) {
		// Registers the receiver only on the first call, so later calls just swap reply, which the
		// single receiver reads each time a query arrives.
		if (reply == null) {
			// The receiver only accepts the query from senders holding the play permission, and
			// returns reply as the broadcast's result data.
			app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					setResultData(reply);
				}
			}, new IntentFilter("com.solsalix.bundle.intent.CanIPlayGame"),
					"com.solsalix.bundle.allowplaypermission", null);
		}
		reply = result;
	}

	private ActivityController<MainActivity> launch(Intent intent) {
		// Clears the record of dialogs so that a launch showing none leaves getLatestAlertDialog()
		// null.
		ShadowAlertDialog.reset();
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
		// Runs the work posted during startup, such as showing a dialog, before the caller asserts
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private ActivityController<MainActivity> launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Every broadcast the app has sent so far in this test, oldest first; tests read the last one
	 * for the newest launch.
	 */
	private List<Intent> queries() {
		return shadowOf(app).getBroadcastIntents();
	}

	/** Asserts the dialog on screen; a title of 0 means none. */
	private void assertDialog(int title, int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An untitled dialog is expected to report an empty title.
		assertEquals(title == 0 ? "" : app.getString(title), String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
	}

	/**
	 * Presses a button of the newest dialog, drains the looper and returns the next activity
	 * started, or null if none.
	 */
	private Intent click(MainActivity activity, int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launchShowsTheDialogOfTheBundleState() {
		launch();
		assertDialog(R.string.installBundleTitle, R.string.installBundle);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OK", dialog.getButton(BUTTON_POSITIVE).getText().toString());
		assertEquals("Exit", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
		// Installed but neither running nor answering, the bundle gets a different dialog from the
		// missing-bundle one.
		install(PRO);
		launch();
		assertDialog(R.string.checkLicense, R.string.gotoBundle);
	}

	@Test
	public void bundleIsTheFirstInstalledOfProEduConsumer() {
		// Installs accumulate: first consumer alone, then edu and consumer, then all three, and
		// each time the newest install must receive the query.
		for (String pkg : new String[] {CONSUMER, EDU, PRO}) {
			install(pkg);
			run(CONSUMER, EDU, PRO);
			launch();
			assertEquals(pkg, queries().get(queries().size() - 1).getComponent().getPackageName());
		}
	}

	@Test
	public void gameViewIsImmersiveGlContent() {
		ActivityController<MainActivity> controller = launch();
		View view = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view instanceof Cocos2dxGLSurfaceView);
		// Reads the private config chooser of GLSurfaceView by reflection to get the requested
		// surface bit depths.
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		int[] sizes = new int[6];
		String[] names = {"mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize"};
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = ReflectionHelpers.<Integer>getField(chooser, names[i]);
		}
		// Red 5, green 6, blue 5, alpha 0, depth 16 and stencil 8 bits, in the order of names.
		assertArrayEquals(new int[] {5, 6, 5, 0, 16, 8}, sizes);
		assertEquals(IMMERSIVE, view.getSystemUiVisibility());
		// After the flags are cleared, regaining window focus must set them again.
		view.setSystemUiVisibility(0);
		controller.windowFocusChanged(true);
		assertEquals(IMMERSIVE, view.getSystemUiVisibility());
	}

	@Test
	public void playQueryAnsweredOkToPlayShowsNoDialog() {
		install(PRO);
		run(PRO);
		answer("OKtoPlay");
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The query is sent to a named receiver in the bundle package, and an OKtoPlay answer
		// skips the trial counter.
		assertEquals(new ComponentName(PRO, "com.solsalix.libandroidutilities.MyReceiver"),
				queries().get(0).getComponent());
		assertFalse(prefs().contains("trialcounter"));
	}

	@Test
	public void trialPlaysOnlyWhileTheBundleCountEqualsTheLocalCounter() {
		install(CONSUMER);
		run(CONSUMER);
		// The answer "2" is the bundle's count; the activity raises its local trialcounter once
		// per launch and lets play only when both are equal.
		answer("2");
		launch(); // counter 1, count 2
		assertDialog(R.string.trialOver, R.string.activateBundle);
		launch(); // counter 2, count 2
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		launch(); // trial used up
		assertDialog(R.string.trialOver, R.string.activateBundle);
		// The third launch no longer raises the counter past the count.
		assertEquals(2, prefs().getInt("trialcounter", 0));
	}

	@Test
	public void unansweredQueryIsRefusedByBundleState() {
		install(PRO);
		run(PRO);
		launch();
		// With no answer, the refusal dialog has no title and the local counter starts at 1.
		assertDialog(0, R.string.activateBundle);
		assertEquals(1, prefs().getInt("trialcounter", 0));
		// Setting the counter to 2 puts the next launch in the used-up state.
		prefs().edit().putInt("trialcounter", 2).commit();
		ActivityController<MainActivity> controller = launch(); // trial used up: the query stays on
		// Emptying the task list and cycling pause/resume makes the retried query bring up the
		// license dialog.
		run();
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertDialog(R.string.checkLicense, R.string.gotoBundle);
		AlertDialog runDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Removing the bundle afterwards and resuming again must leave the license dialog in place
		// rather than show a new one.
		packages.removePackage(PRO);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(runDialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void okStartsTheBundleElseItsStorePage() {
		MainActivity activity = launch().get();
		// With nothing installed, OK opens the store page through a market URI.
		assertEquals(Uri.parse("market://details?id=" + PRO), click(activity, BUTTON_POSITIVE).getData());
		Uri page = Uri.parse("http://play.google.com/store/apps/details?id=" + PRO);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
		// Once checkActivities is on, starting an intent with no matching activity fails, so the
		// market URI fails and only the web page registered for the browser resolves.
		shadowOf(app).checkActivities(true);
		activity = launch().get();
		assertEquals(page, click(activity, BUTTON_POSITIVE).getData());

		// A bundle with a launcher activity is started in a new task and the game finishes.
		install(PRO);
		ComponentName bundleMain = new ComponentName(PRO, PRO + ".Main");
		packages.addActivityIfNotPresent(bundleMain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(bundleMain, launcher);
		activity = launch().get();
		Intent started = click(activity, BUTTON_POSITIVE);
		assertEquals(bundleMain, started.getComponent());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitRelaunchesWithExitThatFinishes() {
		MainActivity activity = launch().get();
		// Exit does not finish directly: it starts MainActivity again with CLEAR_TOP, and that
		// launch finishes itself.
		Intent exit = click(activity, BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(launch(exit).get().isFinishing());
	}

	@Test
	public void backDuringDialogFollowsTheConsumerBundle() {
		// Nothing is installed, so this launch keeps querying while the dialog is up.
		ActivityController<MainActivity> controller = launch(); // no bundle: the query stays on
		MainActivity activity = controller.get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		install(CONSUMER);
		run(CONSUMER);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Count sent so far, so that resuming can be checked to send no further query.
		int sent = queries().size();
		controller.pause().resume();
		assertEquals(sent, queries().size());
		// Once the consumer bundle is installed but no longer running, back shows the license
		// dialog.
		run();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertDialog(R.string.checkLicense, R.string.gotoBundle);
		// With the bundle removed, back sets trialcounter to 100 and shows the install dialog.
		packages.removePackage(CONSUMER);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(100, prefs().getInt("trialcounter", 0));
		assertDialog(R.string.installBundleTitle, R.string.installBundle);
	}

	@Test
	public void groupIsTheDecodedSelectedGroupOfTheBundle() throws Exception {
		launch();
		// The activity is fetched through the static getActivity() accessor rather than the
		// controller.
		MainActivity activity = (MainActivity) MainActivity.getActivity();
		assertEquals("", activity.getGroup());
		install(PRO);
		assertEquals("", activity.getGroup());
		// The bundle's player preferences store the group percent-encoded, and getGroup() must
		// return it decoded.
		app.createPackageContext(PRO, 0).getSharedPreferences(PRO + ".v2.playerprefs", 0).edit()
				.putString("selected_group", "Class%204%2FB").commit();
		assertEquals("Class 4/B", activity.getGroup());
		assertEquals("", activity.getCustomerInfo());
	}

	@Test
	public void nativeLibraryCallsBackNativeInit() {
		// Standard output is captured only for the launch and is restored even if launching
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			launch();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("LolasMath: Entering Java: nativeInit"));
	}

	@Test
	public void pushStartSetsTheActivityIntentAgain() {
		MainActivity activity = launch().get();
		Intent intent = activity.getIntent();
		// Starting and stopping the push client against the running activity must leave its intent
		// object the same.
		Cocos2dxPushwoosh push = new Cocos2dxPushwoosh((Context) MainActivity.getActivity());
		push.start("id", "sender");
		push.stop();
		assertSame(intent, activity.getIntent());
	}
}
