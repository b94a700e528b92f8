package com.elteren.npd.contacts;

import static com.elteren.npd.contacts.ContactsWorld.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.ContactsNewActivity;
import com.elteren.npd.activities.DashBoardNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ContactsTest {

	@Test
	public void contactsListRefreshedFromEmptyThenCalled() throws Exception {
		ContactsWorld world = new ContactsWorld();
		Activity dashboard = AppRun.launch();
		assertTrue(dashboard instanceof DashBoardNewActivity);
		AppRun.tap(dashboard, R.id.btn_contacts);
		Activity contacts = AppRun.next(dashboard);
		assertTrue(contacts instanceof ContactsNewActivity);
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.NewContactsNOContact).getVisibility());

		onTop(contacts);
		AppRun.tap(contacts, R.id.actionBarContactsRefreshLayout);
		contacts = next(contacts);
		ListView list = (ListView) contacts.findViewById(R.id.NewContactsListView);
		System.out.println("LIST " + list.getVisibility() + " " + list.getAdapter().getCount() + " children " + list.getChildCount() + " w " + list.getWidth());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("ROW " + i + " " + text(row, R.id.ContactListName) + " | " + text(row, R.id.ContactListProfile) + " | "
					+ text(row, R.id.ContactListStatus) + " | " + row.findViewById(R.id.ContactListNewVideo).getVisibility() + " | "
					+ shownWidth((ImageView) row.findViewById(R.id.ContactsListPhoto)));
		}
		contacts.onBackPressed();
		dashboard = AppRun.next(contacts);
		System.out.println("BACK " + dashboard);
		AppRun.tap(dashboard, R.id.btn_contacts);
		contacts = AppRun.next(dashboard);
		list = (ListView) contacts.findViewById(R.id.NewContactsListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("ROW " + i + " " + text(row, R.id.ContactListName) + " | " + shownWidth((ImageView) row.findViewById(R.id.ContactsListPhoto)));
		}
		list.getChildAt(1).findViewById(R.id.linear_callingView).performClick();
		Intent call = shadowOf(contacts).getNextStartedActivity();
		System.out.println("CALL " + call);
		swipe(list, 0, 0.8f);
		call = shadowOf(contacts).getNextStartedActivity();
		System.out.println("SWIPE " + call);
	}

	@Test
	public void exploreDetail() throws Exception {
		ContactsWorld world = new ContactsWorld();
		Activity contacts = syncedContacts();
		ListView list = (ListView) contacts.findViewById(R.id.NewContactsListView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = AppRun.next(contacts);
		System.out.println("DETAIL " + detail + " " + text(detail, R.id.ContactProfileTextView2) + " | " + text(detail, R.id.ContactStatusTextView2)
				+ " | " + text(detail, R.id.ContactStatusDurationTextView2) + " | header " + text(detail.getActionBar().getCustomView(), R.id.actionBarContactDetailHeader)
				+ " | photo " + shownWidth((ImageView) detail.findViewById(R.id.ContactPhoto)));
		AppRun.tap(detail, R.id.ContactPlayBtnLayout);
		System.out.println("PLAY ALERT " + alert());
		AppRun.tap(detail, R.id.ContactDeleteBtnLayout);
		System.out.println("DELETE ALERT " + alert());
		AppRun.tap(detail, R.id.ContactPhoto);
		Activity full = AppRun.next(detail);
		System.out.println("FULL " + full + " " + (full == null ? "" : full.getIntent().getExtras() + " " + shownWidth((ImageView) full.findViewById(R.id.FullPhotoImageView))));
		AppRun.tap(detail, R.id.ContactDownloadBtnlayout);
		Activity detail2 = AppRun.next(detail);
		System.out.println("DETAIL2 " + detail2 + " finished old " + detail.isFinishing());
		AppRun.tap(detail2, R.id.ContactPlayBtnLayout);
		Intent play = shadowOf(detail2).peekNextStartedActivity();
		System.out.println("PLAY " + play + " " + (play == null ? "" : play.getExtras()));
		java.io.File file = (java.io.File) play.getSerializableExtra("filePath");
		System.out.println("FILE " + file + " " + file.length());
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(file.getAbsolutePath()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(6000, 0));
		Activity player = AppRun.next(detail2);
		android.widget.VideoView vv = (android.widget.VideoView) player.findViewById(R.id.new_videoView);
		System.out.println("URI " + shadowOf(vv).getVideoURIString());
		shadowOf(vv).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
		AppRun.settle();
		System.out.println("STATE " + shadowOf(vv).getCurrentVideoState() + " spinner " + player.findViewById(R.id.new_progressbar).getVisibility());
		System.out.println("PLAYER " + player + " playing " + ((android.widget.VideoView) player.findViewById(R.id.new_videoView)).isPlaying());
		AppRun.tap(detail2, R.id.ContactDeleteBtnLayout);
		Activity detail3 = AppRun.next(detail2);
		System.out.println("DETAIL3 " + detail3 + " file exists " + file.exists());
		detail3.onBackPressed();
		contacts = AppRun.next(detail3);
		list = (ListView) contacts.findViewById(R.id.NewContactsListView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail4 = AppRun.next(contacts);
		AppRun.tap(detail4, R.id.ContactPlayBtnLayout);
		System.out.println("PLAY4 ALERT " + alert() + " next " + shadowOf(detail4).peekNextStartedActivity());
		AppRun.tap(detail4, R.id.ContactDeleteBtnLayout);
		System.out.println("DELETE4 ALERT " + alert() + " next " + shadowOf(detail4).peekNextStartedActivity());
	}

	/** From the launcher to the contacts screen after a refresh, opened again so the thumbnails show. */
	private static Activity syncedContacts() throws Exception {
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_contacts);
		Activity contacts = AppRun.next(dashboard);
		onTop(contacts);
		AppRun.tap(contacts, R.id.actionBarContactsRefreshLayout);
		contacts = next(contacts);
		contacts.onBackPressed();
		dashboard = AppRun.next(contacts);
		AppRun.tap(dashboard, R.id.btn_contacts);
		return AppRun.next(dashboard);
	}

	/** Swipes a row of the list sideways by this fraction of the list's width, with real touch events. */
	private static void swipe(ListView list, int position, float fraction) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		float from = list.getWidth() * (fraction > 0 ? 0.1f : 0.9f);
		float to = from + list.getWidth() * fraction;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, to, y, 0));
		AppRun.settle();
	}
}
