/*
 * Drives the home screen, Activity000, through Robolectric and checks its list: 56 station rows
 * titled "Radio " plus a number in ascending number order, then one email row. Tapping a station
 * row starts that station's activity; tapping the email row builds an ACTION_SENDTO intent from
 * string resources.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * setupActivity runs create, start and resume, so the list already has its adapter; JUnit
	 * builds a new instance, and so a new activity, for every test.
	 */
	private final Activity000 home = Robolectric.setupActivity(Activity000.class);
	private final ListView list = (ListView) home.findViewById(R.id.list);

	@Test
	public void listsTheStationsInIdOrderAndTheEmailEntry() {
		Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
		assertNotNull(toolbar);
		assertEquals(home.getString(R.string.app_name), toolbar.getTitle());

		ListAdapter adapter = list.getAdapter();
		// 56 station rows at positions 0 to 55 plus the email row at 56.
		assertEquals(57, adapter.getCount());
		assertEquals("Radio 78587", adapter.getItem(0));
		// The loop below also parses this row, so this title resource must read "Radio " followed
		// by a number too.
		assertEquals(home.getString(R.string.Radio136566_activity_title), adapter.getItem(29));
		assertEquals("Radio 263192", adapter.getItem(55));
		assertEquals(home.getString(R.string.Email15200_activity_title), adapter.getItem(56));

		int previous = 0;
		for (int i = 0; i < 56; i++) {
			// A title that is not "Radio " plus digits throws NumberFormatException and fails the
			// test.
			int id = Integer.parseInt(((String) adapter.getItem(i)).substring("Radio ".length()));
			// A strict comparison, so a duplicated number fails as well as one out of order.
			assertTrue(id > previous);
			previous = id;
		}
	}

	@Test
	public void tapOnAStationStartsItsScreen() {
		// Row 29 is the row whose title was checked above, so it must start the Radio136566
		// screen.
		shadowOf(list).performItemClick(29);

		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals("com.mivorio.dev288282.app408032.Radio136566", started.getComponent().getClassName());
	}

	@Test
	public void emailEntryOpensTheMailComposer() {
		shadowOf(list).performItemClick(56);

		Intent mail = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The address resource is URI-encoded before being put after "mailto:".
		assertEquals(Uri.parse("mailto:" + Uri.encode(home.getString(R.string.Email15200_address))), mail.getData());
		assertEquals(home.getString(R.string.Email15200_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(home.getString(R.string.Email15200_text), mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
