package com.elteren.npd.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.WebViewNewActivity;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The terms and the help page, opened from the registration screen. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndHelpTest {

	/** The page screen with its header, showing the app's asset page. */
	private static void showsPage(Activity page, String header, String asset) throws Exception {
		assertTrue(page instanceof WebViewNewActivity);
		assertEquals(header, ((TextView) page.getActionBar().getCustomView().findViewById(R.id.actionBarWebViewHeader)).getText().toString());
		WebView web = (WebView) page.findViewById(R.id.WebView);
		// The shadow records the URL instead of rendering the page.
		assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
		InputStream in = page.getAssets().open(asset);
		// At least one byte is read, so the page file is packaged and not empty.
		assertTrue(in.read() != -1);
		in.close();
	}

	@Test
	public void theTermsAndTheHelpOpenFromTheRegistration() throws Exception {
		AppRun.standIns();
		Activity registration = AppRun.launch();

		TextView terms = (TextView) registration.findViewById(R.id.Terms_ConditionTextView);
		Spanned text = (Spanned) terms.getText();
		// The first clickable span; the text it covers must be the words "Terms & Conditions".
		ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
		assertEquals("Terms & Conditions", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
		// a tap on the link: what the text view's LinkMovementMethod does with it
		link.onClick(terms);
		AppRun.settle();
		// Each page opens on top of the registration screen, so AppRun.next(registration) returns
		// it both times.
		showsPage(AppRun.next(registration), "Terms & Conditions", "htmls/tnc.html");

		AppRun.tap(registration, R.id.actionBarEditRegisterHelpLayout);
		showsPage(AppRun.next(registration), "Registration Help", "htmls/registration_help.html");
	}
}
