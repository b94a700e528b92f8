package com.elteren.npd.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.WebViewNewActivity;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The terms and the help page, opened from the registration screen (real text layout, for the link's place). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TermsAndHelpTest {

	/** The page screen shows the asset page the intent names. */
	private static void showsPage(Activity page, String header, String asset) throws Exception {
		assertTrue(page instanceof WebViewNewActivity);
		assertEquals(header, page.getIntent().getStringExtra("header"));
		WebView web = (WebView) page.findViewById(R.id.WebView);
		assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
		InputStream in = page.getAssets().open(asset);
		assertTrue(in.read() != -1);
		in.close();
	}

	/** A finger down and up on a character of the text view. */
	private static void touch(TextView view, int offset) {
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		float x = view.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
		float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppRun.settle();
	}

	@Test
	public void theTermsAndTheHelpOpenFromTheRegistration() throws Exception {
		AppRun.standIns();
		Activity registration = AppRun.launch();

		TextView terms = (TextView) registration.findViewById(R.id.Terms_ConditionTextView);
		Spanned text = (Spanned) terms.getText();
		ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
		assertEquals("Terms & Conditions", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
		touch(terms, text.getSpanStart(link) + 3);
		showsPage(AppRun.next(registration), "Terms & Conditions", "htmls/tnc.html");

		AppRun.tap(registration, R.id.actionBarEditRegisterHelpLayout);
		showsPage(AppRun.next(registration), "Registration Help", "htmls/registration_help.html");
	}
}
