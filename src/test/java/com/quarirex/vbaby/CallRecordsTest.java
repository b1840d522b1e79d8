/*
 * Drives the call-records screen after a log-in. open() starts from the main screen that setUp()
 * stores, taps the home-page entry and waits for the queryCallLog request. The tests then read the
 * SwipeListView's rows, swipe one open and delete it, check the empty view, and call the private
 * duration formatter by reflection. Deleting a row is checked against the server's copy of the
 * watch, which must keep both calls.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.CallRecordsActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.view.swipelistview.SwipeListView;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallRecordsTest extends SessionTest {
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = s.loginToMain();
	}

	/** Opens call records from the home page and lets its request's answer arrive. */
	CallRecordsActivity open() throws InterruptedException {
		CallRecordsActivity a = Session.open(main, R.id.home_call_records, CallRecordsActivity.class);
		// an empty answer changes nothing to wait for: give it a moment
		Session.waitFor(() -> s.server.lastRequest("queryCallLog") != null);
		Thread.sleep(300);
		Session.waitFor(() -> true);
		return a;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The drawable's shared state: of a resource, or of a row's in/out icon. */
	static Object icon(Object from, int res) {
		// A res of 0 selects the row's own iv_call_status icon; any other value loads that
		// drawable from the Context. Comparing getConstantState() rather than the Drawable objects
		// lets two separately loaded copies of one resource count as equal.
		return (res != 0 ? ((Context) from).getDrawable(res) : ((ImageView) ((View) from).findViewById(R.id.iv_call_status)).getDrawable()).getConstantState();
	}

	/** Drags a row to the left, as a finger does. */
	static void swipe(SwipeListView list, View row) {
		long t = SystemClock.uptimeMillis();
		// The gesture runs along the row's vertical middle and starts 10 px inside the list's
		// right edge.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
		// Each pair is an action and an x position: down near the right edge, a small 40 px move
		// that starts the drag, a jump to x = 10, then up there. All four events share the one
		// timestamp t.
		float[][] moves = { { MotionEvent.ACTION_DOWN, x }, { MotionEvent.ACTION_MOVE, x - 40 }, { MotionEvent.ACTION_MOVE, 10 }, { MotionEvent.ACTION_UP, 10 } };
		for (float[] m : moves) {
			MotionEvent e = MotionEvent.obtain(t, t, (int) m[0], m[1], y, 0);
			list.dispatchTouchEvent(e);
			// MotionEvent.obtain takes events from a pool, so each one is recycled once it has
			// been dispatched.
			e.recycle();
		}
	}

	@Test
	public void listShowsCallsAndASwipedRowDeletes() throws Exception {
		CallRecordsActivity a = open();
		SwipeListView list = a.findViewById(R.id.id_swipelistview);
		// The server's call log holds two calls, and waiting on the child count makes sure both
		// rows are laid out before any is read.
		Session.waitFor(() -> list.getChildCount() == 2);
		View row = list.getChildAt(0);
		assertEquals("Dad 13800000001 2024-05-01 08:30 1h 2min 5s", text(row, R.id.tv_name) + " " + text(row, R.id.tv_phone) + " "
				+ text(row, R.id.tv_date) + " " + text(row, R.id.tv_duration));
		// The first row must carry the incoming-call icon and the second the outgoing one.
		assertEquals(icon(a, R.drawable.ic_call_in), icon(row, 0));
		assertEquals(icon(a, R.drawable.ic_call_out), icon(list.getChildAt(1), 0));
		// a swipe opens the row and shows its delete button; closeOpenedItems() closes it
		swipe(list, row);
		View del = row.findViewById(R.id.item_unbind);
		assertTrue(del.isShown());
		list.closeOpenedItems();
		assertFalse(del.isShown());
		swipe(list, row);
		del.performClick();
		// Idling the main looper runs the work queued by the delete click before the count is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the first row leaves one, and the former second row moves up to position 0.
		assertEquals(1, list.getCount());
		assertEquals("Mum", text(list.getChildAt(0), R.id.tv_name));
		// nothing was asked of the server: the watch still has both calls
		assertEquals(2, s.server.watch(Session.SN).getJSONArray("callLog").length());
	}

	@Test
	public void noCallsShowsTheEmptyView() throws Exception {
		// Emptying the watch's callLog before open() makes the server answer with no calls.
		s.server.watch(Session.SN).put("callLog", new JSONArray());
		CallRecordsActivity a = open();
		assertEquals(0, ((SwipeListView) a.findViewById(R.id.id_swipelistview)).getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.id_nodata).getVisibility());
	}

	@Test
	public void timeStringLeavesOutZeroHoursAndMinutes() throws Exception {
		Method m = CallRecordsActivity.class.getDeclaredMethod("getTimeString", int.class);
		// getTimeString is private, so setAccessible must come before invoke.
		m.setAccessible(true);
		CallRecordsActivity a = open();
		// Seconds and expected text in pairs: 3725 = 3600 + 2*60 + 5 gives "1h 2min 5s". A zero
		// hour or minute part is dropped (3600 gives "1h 0s"), while the seconds part always
		// shows, even as "0s".
		int[] in = { 3725, 45, 0, 60, 3600, 3601, 7200, 7260 };
		String[] out = { "1h 2min 5s", "45s", "0s", "1min 0s", "1h 0s", "1h 1s", "2h 0s", "2h 1min 0s" };
		for (int i = 0; i < in.length; i++) {
			assertEquals(out[i], m.invoke(a, in[i]));
		}
	}
}
