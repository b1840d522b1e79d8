/*
 * open() logs in, waits until CurDeviceInfo holds the watch's SN and taps the home-page ranking
 * entry. Each ranking tab is a fragment. shown() polls the fragment manager for the visible
 * fragment whose list has the expected row count. scroll() lays the list out at a given height and
 * fires an idle scroll event, so the list's listener can decide whether to ask for the next page.
 * A request counts as not sent when the server's last qryFriendRankingStep is still the same
 * object.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.PedometerRanklistActivity;
import com.quarirex.vbaby.adapter.HealthStepAdapter;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.PedometerBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Step ranking against the stand-in (seed: SN0001's rankings of 12, 25 and 130 entries, its own row 4th). */
@RunWith(RobolectricTestRunner.class)
public class RanklistTest extends SessionTest {
	PedometerRanklistActivity open() throws Exception {
		Activity main = s.loginToMain();
		// The ranking screen takes userId and sn when it starts, so the SN must be known before
		// the entry is tapped.
		Session.waitFor(() -> Session.SN.equals(CurDeviceInfo.getInstance().getSn()));
		return Session.open(main, R.id.home_ranklist, PedometerRanklistActivity.class);
	}

	/** The shown ranking's view, once its list holds n rows. */
	static View shown(Activity a, int n) {
		// A one-element array lets the lambda hand back the view it matched.
		View[] v = new View[1];
		// Hidden fragments and lists of another size are skipped, so the call also waits out a
		// page that is still loading.
		Session.waitFor(() -> a.getFragmentManager().getFragments().stream().anyMatch(f -> !f.isHidden()
				&& ((ListView) (v[0] = f.getView()).findViewById(R.id.listview)).getCount() == n));
		return v[0];
	}

	static ListView list(Activity a, int n) {
		return shown(a, n).findViewById(R.id.listview);
	}

	/** Lays the list out tall (or short), tells its scroll listener that scrolling stopped, gives a request time to arrive. */
	static void scroll(ListView lv, int height) throws InterruptedException {
		// EXACTLY specs force a 480-wide list of the given height: a tall height such as 20000
		// brings the last row into view, while 300 keeps it out, as the paging test relies on.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, height);
		((OnScrollListener) ReflectionHelpers.getField(lv, "mOnScrollListener")).onScrollStateChanged(lv,
				OnScrollListener.SCROLL_STATE_IDLE);
		Thread.sleep(300);
	}

	static View row(ListView lv, int i) {
		// Builds a fresh row from the adapter, whether or not the list is showing it.
		return lv.getAdapter().getView(i, null, lv);
	}

	static int res(Drawable d) {
		// Returns the resource id Robolectric recorded for a drawable loaded from a resource.
		return shadowOf(d).getCreatedFromResId();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void rankingFromHomeShowsRowsPagesAndSwitches() throws Exception {
		PedometerRanklistActivity a = open();
		// The screen takes the user id and SN from the logged-in state.
		assertEquals(1001, a.userId);
		assertEquals(Session.SN, a.sn);
		// The first page holds 10 rows: rows 0 and 1 show medal images with their number text
		// hidden, and row 3 is the account's own, with the theme-coloured border.
		ListView lv = list(a, 10);
		View first = row(lv, 0), own = row(lv, 3);
		assertEquals(R.drawable.ic_champion, res(((ImageView) first.findViewById(R.id.position_iv)).getDrawable()));
		assertEquals(View.INVISIBLE, first.findViewById(R.id.position_tv).getVisibility());
		assertEquals(R.drawable.ic_runnerup, res(((ImageView) row(lv, 1).findViewById(R.id.position_iv)).getDrawable()));
		assertEquals("4", text(own, R.id.position_tv));
		assertEquals("Tom", text(own, R.id.name_tv));
		assertEquals(R.drawable.bg_fillet_themecolor_border, res(own.findViewById(R.id.item_layout).getBackground()));
		assertEquals(R.drawable.bg_fillet_edit_border, res(first.findViewById(R.id.item_layout).getBackground()));
		assertEquals("12.99 km", text(first, R.id.distance_tv));
		// Rows start with the default head image, and the own row's image is later replaced by a
		// loaded bitmap.
		assertEquals(R.drawable.home_icon_head, res(((ImageView) first.findViewById(R.id.head_icon_iv)).getDrawable()));
		ImageView head = own.findViewById(R.id.head_icon_iv);
		Session.waitFor(() -> head.getDrawable() instanceof BitmapDrawable);

		// Scrolling to the end loads page 2, which brings ranking 1 to its 12 entries.
		scroll(lv, 20000);
		list(a, 12);
		a.findViewById(R.id.rank_tab_2).performClick();
		list(a, 10);
		// Tab 2 asks with type 2, and tab 3 also shows the nationwide hint.
		assertEquals("2", s.server.lastRequest("qryFriendRankingStep").get("type"));
		a.findViewById(R.id.rank_tab_3).performClick();
		View hint = shown(a, 10).findViewById(R.id.ranklist_hint_tv);
		assertEquals("Top 100 nationwide", ((TextView) hint).getText().toString());
		assertEquals(View.VISIBLE, hint.getVisibility());
		a.findViewById(R.id.rank_tab_1).performClick();
		// Returning to tab 1 finds the same ListView with 12 rows, so the fragment and its loaded
		// pages were kept.
		assertSame(lv, list(a, 12));   // kept with its pages
	}

	@Test
	public void recreatedScreenKeepsEachRankingsType() throws Exception {
		Activity main = s.loginToMain();
		main.findViewById(R.id.home_ranklist).performClick();
		// The screen is built from the intent the entry click started, under a controller, so that
		// it can be recreated.
		ActivityController<PedometerRanklistActivity> c = Robolectric.buildActivity(PedometerRanklistActivity.class,
				Session.nextStarted(main)).setup();
		c.get().findViewById(R.id.rank_tab_2).performClick();
		list(c.get(), 10);
		c.recreate();   // e.g. turned: the system makes the fragments again
		// After recreate the second tab still shows ranking 2's first row, so each restored
		// fragment keeps its own type.
		assertEquals("19978", text(row(list(c.get(), 10), 0), R.id.step_num_tv));   // Kid 1 of ranking 2
		assertEquals(2, c.get().getFragmentManager().getFragments().size());   // taken back, not made twice
	}

	@Test
	public void pagingStopsAtTheLastPageAndTypeThreeAtHundred() throws Exception {
		PedometerRanklistActivity a = open();
		ListView lv = list(a, 10);
		Map<String, String> last = s.server.lastRequest("qryFriendRankingStep");
		scroll(lv, 300);    // the end not in sight: nothing more
		assertSame(last, s.server.lastRequest("qryFriendRankingStep"));
		// a page whose answer fails (no page in it) is asked for again
		JSONObject w = s.server.watch(Session.SN);
		// Without rankings the server's answer holds no page; once they are put back, the same
		// page is asked for again and arrives, so curPage is 2.
		Object rankings = w.remove("rankings");
		scroll(lv, 20000);
		Session.waitFor(() -> true);
		w.put("rankings", rankings);
		scroll(lv, 20000);
		list(a, 12);
		last = s.server.lastRequest("qryFriendRankingStep");
		assertEquals("2", last.get("curPage"));
		scroll(lv, 20000);  // page 2 of 2 was the last
		assertSame(last, s.server.lastRequest("qryFriendRankingStep"));

		a.findViewById(R.id.rank_tab_3).performClick();
		// Type 3 loads 10 rows per page, and each scroll to the end adds one page until there are
		// 100 rows.
		for (int n = 10; n < 100; n += 10) {
			scroll(list(a, n), 20000);
		}
		ListView top = list(a, 100);
		last = s.server.lastRequest("qryFriendRankingStep");
		scroll(top, 20000);  // 130 on the server, 100 at most here
		assertSame(last, s.server.lastRequest("qryFriendRankingStep"));
		assertEquals(100, top.getCount());
	}

	@Test
	public void histogramBarsWeighTheirClampedPercentageAndReportTaps() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		List<PedometerBean> steps = new ArrayList<>();
		// Percentages 0.37, 1.3 and -0.2 become weights 37, 100 and 0: each is multiplied by 100
		// and clamped to 0..100.
		float[] percent = {0.37f, 1.3f, -0.2f};
		for (int i = 0; i < 3; i++) {
			PedometerBean b = new PedometerBean();
			b.setPercentage(percent[i]);
			b.stepTime = (8 + i) + ":00";
			steps.add(b);
		}
		HealthStepAdapter adapter = new HealthStepAdapter(host, steps);
		int[] tapped = {-1};
		// The listener records the tapped position, and -1 means nothing has been tapped yet.
		adapter.setOnItemClickListener((v, position) -> tapped[0] = position);
		LinearLayout bars = new LinearLayout(host);
		float[] weights = {37, 100, 0};
		for (int i = 0; i < 3; i++) {
			View bar = adapter.getView(i, null, bars);
			bars.addView(bar);
			assertEquals(weights[i], ((LinearLayout.LayoutParams) bar.findViewById(R.id.v_histogram).getLayoutParams()).weight, 0.01f);
			assertEquals((8 + i) + ":00", text(bar, R.id.time_tv));
		}
		// Clicking the third bar must report position 2 to the listener.
		bars.getChildAt(2).performClick();
		assertEquals(2, tapped[0]);
	}
}
