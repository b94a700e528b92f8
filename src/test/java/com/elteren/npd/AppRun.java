/*
 * Drives the app under Robolectric the way the device would, for tests that need whole-app runs.
 * standIns must come first: it prepares the shared server, the contacts provider, the permissions
 * and the service binding. launch, start, next and tap all end in settle, so when they return the
 * app's AsyncTasks and main looper have drained. Screens are chained by reading the Intent the
 * shown screen started and building that activity, so each call creates at most one screen.
 */
package com.elteren.npd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.elteren.npd.service.BGProcessServiceNew;

import stubs.contacts.PhoneContactsProvider;
import stubs.server.AppServer;

/**
 * Runs the app as the phone runs it: the permissions the manifest asks for granted (target SDK 22
 * grants them at install), the stand-ins joined, the launcher's intent, screens started by the
 * screens before them, and the app's background tasks let to finish.
 */
public final class AppRun {

	/**
	 * Static helpers only; never instantiated.
	 */
	private AppRun() {
	}

	/** Starts the server stand-in, registers the phone's contacts, grants the manifest's permissions, lets the app bind its service. */
	public static AppServer standIns() throws Exception {
		// reset follows startOnce so that what an earlier test put on the server cannot leak into
		// this one.
		AppServer.startOnce();
		AppServer.get().reset();
		// Contacts are cleared before the provider is registered, so a test sees only the rows it
		// adds itself.
		PhoneContactsProvider.clear();
		Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		// GET_PERMISSIONS fills requestedPermissions with every permission the manifest asks for;
		// all of them are granted in one call.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// binding to the app's service hands back the binder of the service the system creates
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BGProcessServiceNew.class),
				Robolectric.buildService(BGProcessServiceNew.class).create().get().onBind(null));
		return AppServer.get();
	}

	/** Opens the app from the launcher and returns the screen the splash opens after its delay. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = start(launcher);
		// Advancing the main looper's clock by 2 s lets the splash's delayed start run; a splash
		// delay longer than that would leave next returning null.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return next(splash);
	}

	/** Builds and shows the activity an intent names, as the system would. */
	public static Activity start(Intent intent) throws Exception {
		// The intent must name a component; an implicit intent has a null component and fails
		// here.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, postCreate, resume and visible, as the
		// system does before the screen is shown.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** The screen that {@code from} started last, built and shown; null when it started none. */
	public static Activity next(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns, so calling next twice on the same
		// screen returns the start after that one, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** Taps a view of the screen (or of its action bar) and lets what it starts finish. */
	public static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view == null) {
			// Ids missing from the content view are looked up in the action bar's custom view; an
			// id found in neither makes performClick throw.
			view = activity.getActionBar().getCustomView().findViewById(id);
		}
		view.performClick();
		settle();
	}

	/**
	 * Lets the app's AsyncTasks and the main looper run until both have been idle for 200 ms (at
	 * most 20 s). A pool thread counts as busy until it waits for work again, so a task handed to
	 * a thread that has not started running it yet is waited for too.
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Hard limit of 20,000 ms, after which settle returns even if work is still running.
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		// Ten quiet rounds with a 20 ms sleep each make up the 200 ms of idleness the method waits
		// for.
		while (quiet < 10 && System.currentTimeMillis() < end) {
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			looper.idle();
			// Any busy round puts quiet back to 0, so the 200 ms must be unbroken: 9 quiet rounds
			// followed by one busy round start the count over.
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !taskThreadBusy() && looper.isIdle()) {
				quiet++;
			} else {
				quiet = 0;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, with the app possibly still busy.
				return;
			}
		}
	}

	/**
	 * Scans every live thread named like an AsyncTask pool thread; one whose stack does not
	 * contain ThreadPoolExecutor.getTask is not waiting for work, so it is running a task.
	 */
	private static boolean taskThreadBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey().getName().startsWith("AsyncTask #") && !Arrays.toString(thread.getValue()).contains("ThreadPoolExecutor.getTask")) {
				return true;
			}
		}
		return false;
	}
}
