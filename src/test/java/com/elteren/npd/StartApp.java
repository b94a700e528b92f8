/*
 * Opens the app once under Robolectric and records what the user would see after the splash. It
 * starts the AppServer and registers PhoneContactsProvider, builds the launcher's activity, runs
 * the main looper past the splash delay, then builds the screen the splash started. That screen's
 * decor view is drawn into a bitmap and written as a PNG. Unlike AppRun.standIns, it neither
 * resets the server nor grants permissions or binds the service.
 */
package com.elteren.npd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.contacts.PhoneContactsProvider;
import stubs.server.AppServer;

/**
 * The start: launches the app as the phone's launcher would, under Robolectric, against the
 * stand-ins in stubs/, prints the screen that shows after the splash and saves its picture as
 * target/start-screen.png. Not a test of its own (surefire's default names leave it out); run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		// startOnce returns the server's address, which is printed so the run shows where the app
		// is sending its requests.
		System.out.println("Server stand-in at " + AppServer.startOnce());
		// The provider must be registered before the app queries ContactsContract, or those
		// queries find no provider.
		Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		// Two seconds of main-looper time let the splash's delayed start fire; the next line
		// expects that start to have happened by then.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("Showing: " + screen.getClass().getName() + " (" + screen.getActionBar() + ")");
		View root = screen.getWindow().getDecorView();
		// The decor view already has its size here, because setup() laid it out for the
		// w360dp-h640dp qualifiers; a zero size would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, which under Maven is the module root
		// where target/ lives.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/start-screen.png");
	}
}
