/*
 * Opens each item of the dashboard's popup options menu and checks where it leads. Three items
 * open bundled HTML pages in WebViewNewActivity, and Feedback and Share hand a send intent to the
 * system chooser. menu taps the action bar button, clicks the item inside the latest popup and
 * checks that the popup has closed. page and chosen then inspect what the dashboard started.
 */
package com.elteren.npd.phone;

import static com.elteren.npd.phone.PhoneRun.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.WebViewNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the Dashboard's options menu. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	@Test
	public void menuOpensAboutUsTermsFaqsFeedbackMailAndShare() throws Exception {
		PhoneRun.registeredUser();
		Activity dashboard = AppRun.launch();

		page(dashboard, R.id.aboutUs, "About Us", "aboutus.html");
		page(dashboard, R.id.tAndC, "Terms & Conditions", "tnc.html");
		page(dashboard, R.id.FAQ, "FAQs", "faq.html");

		Intent mail = chosen(dashboard, R.id.Feedback);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The feedback mail goes to a single fixed address, with a subject that ends in a space.
		assertArrayEquals(new String[] { "feedback@support.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("VyuCall feedback ", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		Intent share = chosen(dashboard, R.id.Share);
		assertEquals("text/plain", share.getType());
		// The shared text is the Share_text string trimmed, then a space and the app's store page.
		assertEquals(app().getString(R.string.Share_text).trim() + " https://play.google.com/store/apps/details?id=com.elteren.Vyucall",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Taps the menu button and then the item; the menu closes. */
	private static void menu(Activity dashboard, int item) {
		AppRun.tap(dashboard, R.id.actionBarDashboardOptionsMenuLayout);
		// The menu is found as the most recent popup window of the app, and it must be showing
		// before an item is clicked.
		PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(item).performClick();
		AppRun.settle();
		assertFalse(menu.isShowing());
	}

	/** An item opening a page of the app's assets in the web view screen. */
	private static void page(Activity dashboard, int item, String header, String asset) throws Exception {
		menu(dashboard, item);
		Activity page = AppRun.next(dashboard);
		assertEquals(WebViewNewActivity.class, page.getClass());
		// The page title is read from the web view screen's custom action bar, not from the
		// activity title.
		assertEquals(header, ((TextView) page.getActionBar().getCustomView().findViewById(R.id.actionBarWebViewHeader)).getText());
		String url = shadowOf((WebView) page.findViewById(R.id.WebView)).getLastLoadedUrl();
		// The page loads from the assets htmls folder by file URL, and that asset must exist and
		// contain html markup.
		assertEquals("file:///android_asset/htmls/" + asset, url);
		assertTrue(new String(app().getAssets().open("htmls/" + asset).readAllBytes(), "UTF-8").contains("<html"));
	}

	/** An item handing an intent to the system's chooser; returns that intent. */
	private static Intent chosen(Activity dashboard, int item) {
		menu(dashboard, item);
		// The chooser wraps the real intent in EXTRA_INTENT, which is returned for the caller's
		// checks.
		Intent chooser = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
