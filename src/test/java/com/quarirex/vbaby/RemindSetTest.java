/*
 * Checks the reminder list opened from the home page of a logged-in session, whose server side
 * holds two reminders for watch Session.SN. An administrator can switch a reminder, delete it,
 * open it in the editor and add new ones up to five. Each change goes to the server, and the row
 * follows only what the server accepts. A non-administrator gets a toast for each change and no
 * add button, and getWeekName is checked against a table of alert-day strings.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.EditRemindSetActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.activity.RemindSetActivity;
import com.quarirex.vbaby.entity.RemindSetBean;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.view.swipelistview.SwipeListView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemindSetTest extends SessionTest {
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Each test starts logged in on the main screen.
		main = s.loginToMain();
	}

	/** Opens reminders from the home page, loaded. */
	RemindSetActivity open(boolean admin) {
		// Set before opening, since the screen is expected to show or hide add according to it.
		SPUtils.setBooleanValue(main, "isAdmin", admin);
		RemindSetActivity a = Session.open(main, R.id.home_remind, RemindSetActivity.class);
		// Two rows are the two reminders the server holds at the start, so this waits for the
		// first load.
		Session.waitFor(() -> list(a).getChildCount() == 2);
		return a;
	}

	static SwipeListView list(Activity a) {
		return a.findViewById(R.id.id_swipelistview);
	}

	static String row(Activity a, int i) {
		View row = list(a).getChildAt(i);
		// Drawables loaded from the same resource share one ConstantState, so identity tells
		// whether the switch shows the open icon.
		boolean on = ((ImageView) row.findViewById(R.id.switch_iv)).getDrawable().getConstantState()
				== a.getDrawable(R.drawable.ic_stealth_time_open).getConstantState();
		return ((TextView) row.findViewById(R.id.time_tv)).getText() + " " + ((TextView) row.findViewById(R.id.week_tv)).getText()
				+ " " + ((TextView) row.findViewById(R.id.hint_tv)).getText() + (on ? " on" : " off");
	}

	@Test
	public void adminSwitchesDeletesAndAddsUpToFive() throws Exception {
		RemindSetActivity a = open(true);
		assertEquals("07:00 Mon,Tue,Wed,Thu,Fri Get up on", row(a, 0));
		assertEquals("20:30 Every day Brush teeth off", row(a, 1));
		// switch off: the whole reminder goes to the server, the icon follows
		list(a).getChildAt(0).findViewById(R.id.switch_iv).performClick();
		Session.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> req = s.server.lastRequest("updateRemind");
		// Switching off sends the whole reminder with isopen 2; alertdate 0000011 is the week the
		// row shows as Mon to Fri.
		assertEquals("1 SN0001 1001 07:00 0000011 Get up 2", req.get("id") + " " + req.get("sn") + " " + req.get("userid") + " "
				+ req.get("alerttime") + " " + req.get("alertdate") + " " + req.get("remark") + " " + req.get("isopen"));
		assertTrue(row(a, 0).endsWith("off"));
		// delete: the row goes once the server agrees
		list(a).getChildAt(1).findViewById(R.id.del_btn).performClick();
		// getCount is the adapter's size, so this waits for the reminder to leave the data, not
		// only the view.
		Session.waitFor(() -> list(a).getCount() == 1);
		// The server now keeps only reminder 1.
		assertEquals("[\"1\"]", ids());
		// a row opens the editor with its bean, add with none; RESULT_OK reloads
		list(a).getChildAt(0).findViewById(R.id.item_layout).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(EditRemindSetActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("1", ((RemindSetBean) edit.getSerializableExtra("bean")).id);
		View add = a.findViewById(R.id.right_btn);
		assertTrue(add.isShown());
		add.performClick();
		assertNull(shadowOf(a).getNextStartedActivity().getSerializableExtra("bean"));
		JSONArray reminds = s.server.watch(Session.SN).getJSONArray("reminds");
		// Four more reminders put straight into the server's list make five with reminder 1, the
		// limit checked below.
		for (int i = 3; i <= 6; i++) {
			reminds.put(new JSONObject().put("id", "" + i).put("alerttime", "09:00").put("alertdate", "1111100").put("isopen", "1"));
		}
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, null);
		Session.waitFor(() -> list(a).getCount() == 5);
		add.performClick();
		assertEquals("You can set at most 5 reminders", ShadowToast.getTextOfLatestToast());
		// At the limit no editor is started.
		assertNull(shadowOf(a).getNextStartedActivity());
		// a delete the server refuses shows its message and keeps the row
		s.server.watch(Session.SN).put("reminds", new JSONArray());
		list(a).getChildAt(0).findViewById(R.id.del_btn).performClick();
		Session.waitFor(() -> "No such reminder".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, list(a).getCount());
		// a switch the server refuses is not kept: the next tap asks for the same change again
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			list(a).getChildAt(0).findViewById(R.id.switch_iv).performClick();
			Session.waitFor(() -> "No such reminder".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("1", s.server.lastRequest("updateRemind").get("isopen"));
		}
	}

	/**
	 * Ids of the reminders the server holds, as a JSON array string such as ["1","2"].
	 */
	String ids() throws Exception {
		JSONArray r = s.server.watch(Session.SN).getJSONArray("reminds");
		JSONArray ids = new JSONArray();
		for (int i = 0; i < r.length(); i++) {
			ids.put(r.getJSONObject(i).getString("id"));
		}
		return ids.toString();
	}

	@Test
	public void nonAdminIsToldOffAndSeesNoAdd() throws Exception {
		RemindSetActivity a = open(false);
		// Without admin the add button is not shown.
		assertFalse(a.findViewById(R.id.right_btn).isShown());
		list(a).getChildAt(0).findViewById(R.id.switch_iv).performClick();
		assertEquals("Only the administrator can change this", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		list(a).getChildAt(0).findViewById(R.id.del_btn).performClick();
		assertEquals("Only the administrator can change this", ShadowToast.getTextOfLatestToast());
		// The refused taps leave both reminders on the server and send no updateRemind at all.
		assertEquals("[\"1\",\"2\"]", ids());
		assertNull(s.server.lastRequest("updateRemind"));
	}

	@Test
	public void weekNamesOfTheAlertDays() {
		RemindSetActivity a = open(false);
		// From the table, a 0 marks an alert day in the order Mon to Sun: 0101110 has zeros in the
		// first, third and seventh places, giving Mon,Wed,Sun. All ones, empty and null give
		// Never.
		String[][] cases = { { "0000000", "Every day" }, { "0000011", "Mon,Tue,Wed,Thu,Fri" }, { "1111100", "Sat,Sun" },
				{ "1111111", "Never" }, { "", "Never" }, { null, "Never" }, { "0101110", "Mon,Wed,Sun" }, { "1111101", "Sat" } };
		for (String[] c : cases) {
			assertEquals(c[1], a.getWeekName(c[0]));
		}
	}
}
