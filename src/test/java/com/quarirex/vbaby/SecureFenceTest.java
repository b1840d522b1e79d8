/*
 * Checks the safe-area list opened from the home page. Fences the server holds for the watch are
 * shown, with a Home or School row added for whichever is missing, and add or a row opens
 * AddFenceActivity with that fence's info. Delete sends deleteFence only for fences that came from
 * the server, and a refused delete keeps its row. With no bound watch the screen shows only a
 * toast and asks nothing, and a RESULT_OK from the editor reloads the list and merges again.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.AddFenceActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.activity.SecureFenceListActivity;
import com.quarirex.vbaby.entity.FenceBaseInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecureFenceTest extends SessionTest {
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = s.loginToMain();
	}

	/**
	 * Opens the screen without waiting; each test waits for the rows it needs.
	 */
	SecureFenceListActivity open() {
		return Session.open(main, R.id.home_fence, SecureFenceListActivity.class);
	}

	/** The rows as name/radius/address, one per line. */
	static String rows(Activity a) {
		ListView list = a.findViewById(R.id.id_swipelistview);
		StringBuilder sb = new StringBuilder();
		// getChildCount reads only the rows laid out as views, not the adapter's data.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			sb.append(((TextView) row.findViewById(R.id.tv_item_sucurelist_name)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.tv_item_sucurelist_arearadius)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.tv_item_sucurelist_address)).getText() + "\n");
		}
		return sb.toString();
	}

	static View row(Activity a, int i, int id) {
		return ((ListView) a.findViewById(R.id.id_swipelistview)).getChildAt(i).findViewById(id);
	}

	static FenceBaseInfo opened(Activity a) {
		// Takes the intent the list just started, so each tap is checked against exactly the
		// screen it opened.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(AddFenceActivity.class.getName(), i.getComponent().getClassName());
		return (FenceBaseInfo) i.getSerializableExtra(SecureFenceListActivity.BASE_CHAGE_INFO);
	}

	/** The editor opened by add returns RESULT_OK. */
	static void edited(Activity a) {
		a.findViewById(R.id.right_btn).performClick();
		// Answers the editor intent just started with RESULT_OK, which the list reloads on.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
	}

	@Test
	public void serverFencesWithSchoolAddedAndDeleteOfServerFencesOnly() throws Exception {
		SecureFenceListActivity a = open();
		// Park is the server's second fence, so its row means the answer has arrived.
		Session.waitFor(() -> rows(a).contains("Park"));
		// The server's fences Home and Park come first; School, missing on the server, is added
		// with radius 300 and no address.
		assertEquals("Home/Radius: 300 m/1 Chang'an Avenue\nPark/Radius: 500 m/Beihai Park\nSchool/Radius: 300 m/\n", rows(a));
		// add and a row open the editor with the fence's info
		a.findViewById(R.id.right_btn).performClick();
		FenceBaseInfo info = opened(a);
		// Add hands over a new fence with id -1 and radius 300.
		assertEquals("-1 300", info.fenceId + " " + info.radius);
		row(a, 1, R.id.fornt_content_layout).performClick();
		info = opened(a);
		assertEquals("2 Park", info.fenceId + " " + info.desc);
		// a placeholder's delete sends nothing; a server fence's goes
		row(a, 2, R.id.item_unbind).performClick();
		assertNull(s.server.lastRequest("deleteFence"));
		row(a, 1, R.id.item_unbind).performClick();
		Session.waitFor(() -> !rows(a).contains("Park"));
		assertEquals("2", s.server.lastRequest("deleteFence").get("fenceId"));
		// Only Home is left on the server.
		assertEquals(1, s.server.watch(Session.SN).getJSONArray("fences").length());
		// refused: its toast, the row stays
		s.server.watch(Session.SN).put("fences", new JSONArray());
		row(a, 0, R.id.item_unbind).performClick();
		Session.waitFor(() -> "Failed to delete the safe area".equals(ShadowToast.getTextOfLatestToast()));
		// Two rows remain: Home and the added School.
		assertEquals(2, ((ListView) a.findViewById(R.id.id_swipelistview)).getCount());
	}

	@Test
	public void noWatchNothingSent() {
		// Clearing sn on the main screen's mAck leaves no watch to query.
		main.mAck.sn = null;
		SecureFenceListActivity a = open();
		assertEquals("No device is bound", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) a.findViewById(R.id.id_swipelistview)).getCount());
		assertNull(s.server.lastRequest("searchFence"));
	}

	@Test
	public void mergeAddsBackHomeOrSchoolWhenMissing() throws Exception {
		JSONArray fences = s.server.watch(Session.SN).getJSONArray("fences");
		// Dropping Home, the server's first fence, leaves Park, after which Home and then School
		// are appended.
		fences.remove(0);
		SecureFenceListActivity a = open();
		Session.waitFor(() -> rows(a).startsWith("Park"));
		assertEquals("Park/Radius: 500 m/Beihai Park\nHome/Radius: 300 m/\nSchool/Radius: 300 m/\n", rows(a));
		// both present: nothing added; none at all: the placeholders stay (RESULT_OK rebuilds)
		fences.put(new JSONObject().put("fenceId", 7).put("desc", "School").put("radius", 100))
				.put(new JSONObject().put("fenceId", 8).put("desc", "Home").put("radius", 200));
		// Removing Park leaves the server with School 100 and Home 200, so the reload shows both
		// as sent and adds nothing.
		fences.remove(0);
		edited(a);
		// moved before the answer comes: the list already knows of its two placeholders
		ListView list = a.findViewById(R.id.id_swipelistview);
		// Moving the list by one pixel changes its bounds, forcing a new layout of its rows while
		// the reload is pending.
		list.layout(0, 1, list.getWidth(), list.getHeight() + 1);
		Session.waitFor(() -> rows(a).startsWith("School/Radius: 100"));
		assertEquals("School/Radius: 100 m/\nHome/Radius: 200 m/\n", rows(a));
		s.server.watch(Session.SN).put("fences", new JSONArray());
		edited(a);
		// With no condition to wait on, the test sleeps and then idles the looper once, since
		// waitFor checks its condition right after the first idle.
		Thread.sleep(300);
		Session.waitFor(() -> true);
		// Radius 300 and no address mark these as the added rows, in Home then School order.
		assertEquals("Home/Radius: 300 m/\nSchool/Radius: 300 m/\n", rows(a));
	}
}
