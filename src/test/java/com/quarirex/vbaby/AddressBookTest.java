/*
 * Drives the address book screen under Robolectric after setUp has logged in to the main screen.
 * open loads the list and expands its three groups. rows flattens the visible rows to text for
 * comparison, and fill drives the contact dialog. The tests cover admin editing with input checks,
 * the eight-number family limit and saving, the read-only view for non-admins, grade renumbering
 * on save, and the parser's group order.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.AddressBookActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.entity.AddressBookChildBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.utils.SPUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp") // every row in view
public class AddressBookTest extends SessionTest {
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = s.loginToMain();
	}

	/** Opens the address book from settings, loaded, all groups expanded. */
	ExpandableListView open(boolean admin) {
		// The flag is set before the screen opens, so the screen starts in the role under test;
		// the two values produce the admin and read-only layouts the tests check.
		SPUtils.setBooleanValue(main, "isAdmin", admin);
		AddressBookActivity a = Session.open(main, R.id.contacts_tv, AddressBookActivity.class);
		ExpandableListView list = a.findViewById(R.id.exlistview);
		// Waits until the first group has children, meaning the load has filled the adapter;
		// expanding before that would show empty groups.
		Session.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) > 0);
		for (int g = 0; g < 3; g++) {
			list.expandGroup(g);
		}
		// Idling the main looper lays out the expanded rows so that getChildAt can find them.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/** Text of the list's rows, top to bottom (group rows give title and count). */
	static String rows(ExpandableListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = row.findViewById(R.id.tv_title);
			// A row that has tv_title is a group header and contributes "title count". Any other
			// row is a contact and contributes "name phone".
			sb.append(title != null ? title.getText() + " " + ((TextView) row.findViewById(R.id.tv_count)).getText()
					: ((TextView) row.findViewById(R.id.tv_name)).getText() + " " + ((TextView) row.findViewById(R.id.tv_phone)).getText());
			sb.append("|");
		}
		return sb.toString();
	}

	/** Fills the open contact dialog and taps OK; returns whether it closed. */
	static boolean fill(String name, String phone) {
		Dialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.name_et)).setText(name);
		((EditText) d.findViewById(R.id.phone_et)).setText(phone);
		d.findViewById(R.id.dialog_ok_btn).performClick();
		// The dialog stays open when its input is refused, so isShowing tells an accepted entry
		// from a refused one.
		return !d.isShowing();
	}

	@Test
	public void adminEditsTheBookAndSavesItToTheWatch() throws Exception {
		ExpandableListView list = open(true);
		assertEquals("Family numbers ( 2 )|Dad 13800000001|Mum 13800000003|White list ( 1 )|Teacher 13700000001|Friends ( 1 )|Amy 13600000001|", rows(list));
		assertTrue(list.getRootView().findViewById(R.id.btn_save_to_watch).isShown() && list.getChildAt(0).findViewById(R.id.ll_add).isShown()
				&& list.getChildAt(1).findViewById(R.id.iv_del).isShown());
		// add to the family: each refusal keeps the dialog with its toast
		list.getChildAt(0).findViewById(R.id.ll_add).performClick();
		// Each entry holds a name, a phone and the expected toast: an empty name, an empty phone,
		// and a five-digit number.
		String[][] refused = { { "", "13500000000", "Enter a name" }, { "Gran", "", "Enter a phone number" },
				{ "Gran", "12345", "The phone number is not valid" } };
		for (String[] r : refused) {
			assertTrue(!fill(r[0], r[1]));
			assertEquals(r[2], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(fill("Gran", "13500000000"));
		// edit a row, delete the friend after confirming
		list.getChildAt(2).findViewById(R.id.rl_child).performClick();
		assertEquals("Mum", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.name_et)).getText().toString());
		assertTrue(fill("Mother", "13800000003"));
		shadowOf(Looper.getMainLooper()).idle();
		// With Gran added, row 7 is Amy: family header, Dad, Mother, Gran, white list header,
		// Teacher, friends header, then Amy.
		list.getChildAt(7).findViewById(R.id.iv_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Family numbers ( 3 )|Dad 13800000001|Mother 13800000003|Gran 13500000000|White list ( 1 )|Teacher 13700000001|Friends ( 0 )|", rows(list));
		// fill the family to 8: the next add shows the warning instead of the dialog
		for (int i = 4; i <= 8; i++) {
			list.getChildAt(0).findViewById(R.id.ll_add).performClick();
			assertTrue(fill("N" + i, "1350000000" + i));
		}
		Dialog last = ShadowAlertDialog.getLatestAlertDialog();
		list.getChildAt(0).findViewById(R.id.ll_add).performClick();
		assertEquals("At most 8 family numbers", ShadowToast.getTextOfLatestToast());
		// The latest dialog is the same object as before, which shows that no new contact dialog
		// opened.
		assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
		// save: an empty friend list goes as one empty entry; a reload shows what the server kept
		list.getRootView().findViewById(R.id.btn_save_to_watch).performClick();
		Session.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[{\"number\":\"\",\"grade\":0}]", s.server.lastRequest("updateAddressBook").get("friendphone"));
		// Opening the screen again reloads the book, so the rows show what was saved rather than
		// the edits still in memory.
		list = open(true);
		assertTrue(rows(list).startsWith("Family numbers ( 8 )|Dad 13800000001|Mother 13800000003|Gran 13500000000|N4 "));
		assertTrue(rows(list).endsWith("N8 13500000008|White list ( 1 )|Teacher 13700000001|Friends ( 0 )|"));
		// a save the server refuses shows its message
		s.server.account(Session.ACCOUNT).getJSONArray("watches").getJSONObject(0).put("isAdmin", false);
		list.getRootView().findViewById(R.id.btn_save_to_watch).performClick();
		Session.waitFor(() -> "Only the admin can change the address book".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void nonAdminCanNeitherAddNorDeleteNorEdit() {
		ExpandableListView list = open(false);
		assertEquals(View.INVISIBLE, list.getRootView().findViewById(R.id.btn_save_to_watch).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.ll_add).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.iv_del).getVisibility());
		// The latest dialog is kept from before the tap, to show that tapping a contact opens no
		// edit dialog for a non-admin.
		Dialog progress = ShadowAlertDialog.getLatestAlertDialog();
		list.getChildAt(1).findViewById(R.id.rl_child).performClick();
		assertEquals(progress, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void saveRenumbersGradesByPosition() throws Exception {
		ExpandableListView list = open(true);
		// Deletes Dad, the first family contact.
		list.getChildAt(1).findViewById(R.id.iv_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
		list.getRootView().findViewById(R.id.btn_save_to_watch).performClick();
		// Waits for the update request rather than a toast, because only the request body is
		// checked.
		Session.waitFor(() -> s.server.lastRequest("updateAddressBook") != null);
		Map<String, String> req = s.server.lastRequest("updateAddressBook");
		// Mum 12 -> 1 once Dad is gone, Teacher 0 -> 1
		assertEquals("[{\"alias\":\"Mum\",\"number\":\"13800000003\",\"grade\":1}]", req.get("dearphone"));
		assertEquals(1, new JSONArray(req.get("whitephone")).getJSONObject(0).getInt("grade"));
	}

	@Test
	public void parseAddressBookKeepsFamilyWhiteFriendOrder() {
		// The input leaves out whitephone, gives dearphone as a JSON string that holds an array,
		// and gives friendphone as a plain array; both forms parse.
		List<List<AddressBookChildBean>> l = HttpResultParser.parseAddressBook(
				"{\"friendphone\":[{\"alias\":\"F\",\"number\":\"3\",\"grade\":2}],\"dearphone\":\"[{\\\"alias\\\":\\\"D\\\"}]\"}");
		assertEquals("D", l.get(0).get(0).alias);
		// A missing group comes back as null rather than empty, yet the list keeps three slots in
		// family, white, friend order.
		assertNull(l.get(1));
		assertEquals("F", l.get(2).get(0).alias);
		assertEquals(3, l.size());
		// A top-level array instead of an object yields null.
		assertNull(HttpResultParser.parseAddressBook("[]"));
	}
}
