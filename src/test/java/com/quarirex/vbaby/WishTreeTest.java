/*
 * Drives the wish tree screens (tree, history, release entry and realize) against server data held
 * in watch, a JSONObject that tests edit before opening a screen, so each load sees the edit.
 * build logs in once per test and writes the "isAdmin" preference before creating the tree screen;
 * loaded then waits for the task list to fill. Helpers address a task by day row (0 is today) and
 * its position within the day, read labels and drawable resource ids, and check that closing a
 * screen ends its MediaPlayer. shake feeds accelerometer events to the realize screen.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.CreateWishTreeActivity;
import com.quarirex.vbaby.activity.RealizeWishTreeActivity;
import com.quarirex.vbaby.activity.ReleaseTaskActivity;
import com.quarirex.vbaby.activity.WishListActivity;
import com.quarirex.vbaby.activity.WishTreeActivity;
import com.quarirex.vbaby.activity.WishTreeHistoryActivity;
import com.quarirex.vbaby.entity.WishTreeTaskBean;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** The wish tree screen against the stand-in (seed: SN0001's tree 11, tasks 101-104, wishes 201-202). */
@RunWith(RobolectricTestRunner.class)
public class WishTreeTest extends SessionTest {
	/**
	 * The server's live JSON for Session.SN; changes to tasks, wishes or wishTree take effect on
	 * the next screen load.
	 */
	JSONObject watch;
	/**
	 * JUnit creates a new test object per test, so each test logs in once, on its first build.
	 */
	boolean loggedIn;

	@Before
	public void setUp() throws Exception {
		watch = s.server.watch(Session.SN);
	}

	/** The tree screen once its tasks are in. */
	WishTreeActivity open(boolean admin) throws Exception {
		// loaded only returns once the tree screen has fetched at least one day of tasks.
		return loaded(build(admin));
	}

	/** Logs in once; "isAdmin" as the "watch_become_admin" push leaves it. */
	WishTreeActivity build(boolean admin) throws Exception {
		if (!loggedIn) {
			s.login(StartApp.launch(), Session.ACCOUNT, Session.PASSWORD);
			loggedIn = true;
		}
		// Written on every call, so one test can open an admin screen and then a non-admin one.
		SPUtils.setBooleanValue(RuntimeEnvironment.getApplication(), "isAdmin", admin);
		return Robolectric.buildActivity(WishTreeActivity.class).setup().get();
	}

	static WishTreeActivity loaded(WishTreeActivity a) {
		// The list fills when the task request returns off the main thread, hence waiting rather
		// than asserting at once.
		Session.waitFor(() -> ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount() > 0);
		return a;
	}

	static View row(Activity a, int day) {
		ListView lv = a.findViewById(R.id.listview);
		// Asks the adapter for a new view with no convertView, so no layout is needed and each
		// call reflects the adapter's current data.
		return lv.getAdapter().getView(day, null, lv);
	}

	static View task(Activity a, int day, int i) {
		// rask_layout holds one child per task of that day, in list order.
		return ((ViewGroup) row(a, day).findViewById(R.id.rask_layout)).getChildAt(i);
	}

	static Button status(Activity a, int day, int i) {
		return task(a, day, i).findViewById(R.id.award_status_btn);
	}

	static String label(Activity a, int day, int i) {
		return status(a, day, i).getText().toString();
	}

	static String started(Activity a) {
		// Pops the next started intent, so two calls in a row read two different starts.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static int image(Activity a) {
		return image(a.getWindow().getDecorView(), R.id.tree_iv);
	}

	static int image(View v, int id) {
		// Compares by the resource id the drawable was inflated from, which is how the tests tell
		// tree sizes and play or stop icons apart.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Waits for the list's rows and for the seed's clip in the download cache, and lets it play. */
	static void rowsAndClip(Activity a, int rows) {
		Session.waitFor(() -> ((ListView) a.findViewById(R.id.listview)).getCount() == rows);
		// Both the history and the realize screens download this clip for their seeded rows;
		// waiting for the file means it can be given media info.
		File clip = new File(MediaUitl.getNetworkVoicePath(a, "voice/clip.wav"));
		Session.waitFor(clip::isFile);
		// A 1000 ms length, so the shadow player can be prepared and started on this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Closed, the screen lets go of its player. */
	static void closedReleasesPlayer(ActivityController<? extends Activity> c) {
		// Runs the full teardown, since the player is expected to be released by destroy.
		c.pause().stop().destroy();
		// mMediaPlayer is private; END is the shadow state after release().
		MediaPlayer player = ReflectionHelpers.getField(c.get(), "mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	static void shake(float x) {
		SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Gravity sits on z and only x changes; in the tests an x of 12 does not trigger a pick,
		// while 25 or -25 does.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {x, 0, 9.8f}).build());
		// Runs whatever the sensor callback posted, such as showing the wish dialog or a toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void addTask(String id, int daysAgo, int status) throws Exception {
		// Each task appears under the day that is daysAgo before today; awardCount 0 keeps the
		// task's award fields empty.
		watch.getJSONArray("tasks").put(new JSONObject().put("id", id).put("daysAgo", daysAgo).put("type", WishTreeTaskBean.TASK_TYPE_TEXT)
				.put("content", "Task " + id).put("status", status).put("awardCount", 0));
	}

	/**
	 * Water reads finished over total tasks (1/4 for the seeded tasks) and gift is the wish count.
	 * Today's row shows today's MM-dd, and older days follow below.
	 */
	@Test
	public void treeFromHomeShowsCountsImageAndTaskDaysNewestFirst() throws Exception {
		Activity main = s.loginToMain();
		main.findViewById(R.id.home_wish_tree).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		ActivityController<WishTreeActivity> c = Robolectric.buildActivity(WishTreeActivity.class, next).setup();
		WishTreeActivity a = loaded(c.get());
		assertEquals("1/4", text(a, R.id.water_num_tv));
		assertEquals("2", text(a, R.id.gift_num_tv));
		assertEquals(R.drawable.ic_medium_tree, image(a));
		assertEquals(new SimpleDateFormat("MM-dd").format(new Date()), text(row(a, 0), R.id.time_tv));
		View t = task(a, 0, 0), voice = task(a, 0, 1);
		assertEquals("Tidy your room", text(t, R.id.task_name_tv));
		assertEquals("Play", text(voice, R.id.task_name_tv));
		assertEquals(View.VISIBLE, voice.findViewById(R.id.award2_iv).getVisibility());
		assertEquals("Done", label(a, 1, 0));
		assertEquals("Not done", label(a, 2, 0));
		closedReleasesPlayer(c);
	}

	@Test
	public void adminSetsTaskStatusTodayOrPastAndTheTreeFollows() throws Exception {
		// Adds a fifth task, so marking today's first task done turns 1/4 into 2/5.
		addTask("105", 1, WishTreeTaskBean.TASK_STATUS_ISSUED);
		WishTreeActivity a = open(true);
		status(a, 0, 0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
		Session.waitFor(() -> "Done".equals(label(a, 0, 0)));
		// The server's first task is now FINISHED, which shows the dialog's OK button sent the
		// update.
		assertEquals(WishTreeTaskBean.TASK_STATUS_FINISHED, watch.getJSONArray("tasks").getJSONObject(0).getInt("status"));
		assertEquals("2/5", text(a, R.id.water_num_tv));
		// today's second button marks it unfinished
		status(a, 0, 1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_cancel_btn).performClick();
		Session.waitFor(() -> "Not done".equals(label(a, 0, 1)));
		// a past day's dialog: the second button only closes it
		status(a, 1, 1).performClick();
		AlertDialog past = ShadowAlertDialog.getLatestAlertDialog();
		Button later = past.findViewById(R.id.dialog_cancel_btn);
		assertEquals("Not yet", later.getText().toString());
		later.performClick();
		assertFalse(past.isShowing());
		// The last updateTaskStatus request still names task 102, so closing the past-day dialog
		// sent nothing.
		assertEquals("102", s.server.lastRequest("updateTaskStatus").get("taskId"));

		// Same data with isAdmin false: the tap only toasts, and the latest dialog is still the
		// closed one from above.
		WishTreeActivity b = open(false);
		status(b, 1, 1).performClick();
		assertEquals("Only the administrator can change this", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * The release entry carries the tree id from the wishTree data; with no wishes, the gift entry
	 * toasts instead of starting a screen.
	 */
	@Test
	public void entriesOpenReleaseGiftsAndHistory() throws Exception {
		WishTreeActivity a = open(true);
		a.findViewById(R.id.release_task_btn).performClick();
		assertEquals("11", shadowOf(a).getNextStartedActivity().getStringExtra("wishingTreeId"));
		a.findViewById(R.id.gift_layout).performClick();
		assertEquals(WishListActivity.class.getName(), started(a));
		a.findViewById(R.id.right_btn).performClick();
		assertEquals(WishTreeHistoryActivity.class.getName(), started(a));

		watch.put("wishes", new JSONArray());
		WishTreeActivity b = open(true);
		b.findViewById(R.id.gift_layout).performClick();
		assertEquals("There are no wishes yet", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	/** The release screen's RESULT_OK reloads the tasks; only today's 3 tasks refuse another. */
	@Test
	public void releaseCeilingCountsOnlyTodaysTasks() throws Exception {
		WishTreeActivity a = open(true);
		a.findViewById(R.id.release_task_btn).performClick();
		Intent release = shadowOf(a).getNextStartedActivity();
		addTask("105", 0, WishTreeTaskBean.TASK_STATUS_ISSUED);
		// Adding task 105 before the result arrives makes today hold 3 tasks once the reload
		// finishes.
		shadowOf(a).receiveResult(release, Activity.RESULT_OK, new Intent());
		Session.waitFor(() -> ((ViewGroup) row(a, 0).findViewById(R.id.rask_layout)).getChildCount() == 3);
		a.findViewById(R.id.release_task_btn).performClick();
		assertEquals("At most 3 tasks a day", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		// all the tasks yesterday and none today: releasing is allowed
		JSONArray tasks = watch.getJSONArray("tasks");
		for (int i = 0; i < tasks.length(); i++) {
			// Moves every task to yesterday so that today counts zero, even though the total stays
			// the same.
			tasks.getJSONObject(i).put("daysAgo", 1);
		}
		WishTreeActivity b = open(true);
		b.findViewById(R.id.release_task_btn).performClick();
		assertEquals(ReleaseTaskActivity.class.getName(), started(b));
	}

	/**
	 * Levels 0-1 map to the small image, 2-3 to medium, 4-5 to big, and level 6 back to small.
	 */
	@Test
	public void levelPicksTheTreeImage() throws Exception {
		int[] images = {R.drawable.ic_small_tree, R.drawable.ic_small_tree, R.drawable.ic_medium_tree,
				R.drawable.ic_medium_tree, R.drawable.ic_big_tree, R.drawable.ic_big_tree, R.drawable.ic_small_tree};
		for (int level = 0; level <= 6; level++) {
			watch.getJSONObject("wishTree").put("level", level);
			assertEquals("level " + level, images[level], image(open(false)));
		}
	}

	@Test
	public void statusButtonsEnableOnlyIssuedOrUnknown() throws Exception {
		watch.put("tasks", new JSONArray());
		// One task for each status code 0 to 4, all today, so position equals status in the row.
		for (int st = 0; st <= 4; st++) {
			addTask("30" + st, 0, st);
		}
		WishTreeActivity a = open(true);
		String[] texts = {"Issued", "Draft", "Issued", "Not done", "Done"};
		for (int st = 0; st <= 4; st++) {
			assertEquals(texts[st], label(a, 0, st));
			// Only status 0 and TASK_STATUS_ISSUED leave the button enabled; status 0 shows the
			// same "Issued" label as status 2.
			assertEquals("status " + st, st == 0 || st == WishTreeTaskBean.TASK_STATUS_ISSUED, status(a, 0, st).isEnabled());
		}
	}

	/**
	 * Tapping row 0 plays it (stop icon); tapping row 1 stops row 0 and plays row 1; tapping row 1
	 * again stops it, leaving both rows idle.
	 */
	@Test
	public void historyListsPastTreesAndPlaysOneClipAtATime() throws Exception {
		WishTreeActivity t = open(false);
		t.findViewById(R.id.right_btn).performClick();
		ActivityController<WishTreeHistoryActivity> c = Robolectric.buildActivity(WishTreeHistoryActivity.class,
				shadowOf(t).getNextStartedActivity()).setup();
		Activity h = c.get();
		rowsAndClip(h, 2);
		assertEquals("Matured on 2024-04-20", text(row(h, 0), R.id.mature_time_tv));
		int[][] icons = {{R.drawable.sound_stop_n, R.drawable.sound_play_n}, {R.drawable.sound_play_n, R.drawable.sound_stop_n},
				{R.drawable.sound_play_n, R.drawable.sound_play_n}};
		int[] taps = {0, 1, 1};
		for (int i = 0; i < 3; i++) {
			row(h, taps[i]).findViewById(R.id.play_status_iv).performClick();
			assertEquals(icons[i][0], image(row(h, 0), R.id.play_status_iv));
			assertEquals(icons[i][1], image(row(h, 1), R.id.play_status_iv));
		}
		closedReleasesPlayer(c);
	}

	/**
	 * nextStep 2 makes the tree screen start the realize screen and finish itself. Realizing a
	 * wish sets its status to "2" on the server and leads to creating a new tree, after which the
	 * reopened list offers only one wish.
	 */
	@Test
	public void readyTreeHandsOverAndRealizingAWishOffersANewTree() throws Exception {
		watch.getJSONObject("wishTree").put("nextStep", 2);
		WishTreeActivity t = build(false);
		Intent next = Session.nextStarted(t);
		assertTrue(t.isFinishing());
		Activity r = Robolectric.buildActivity(RealizeWishTreeActivity.class, next).setup().get();
		assertEquals("1/4", text(r, R.id.water_num_tv));
		assertEquals("2", text(r, R.id.gift_num_tv));
		rowsAndClip(r, 2);
		assertEquals("2024-04-28 19:00", text(row(r, 0), R.id.create_time_tv));
		row(r, 0).findViewById(R.id.play_iv).performClick();
		assertEquals(R.drawable.sound_stop_n, image(row(r, 0), R.id.play_iv));
		row(r, 0).findViewById(R.id.play_iv).performClick();
		assertEquals(R.drawable.sound_play_n, image(row(r, 0), R.id.play_iv));
		row(r, 0).findViewById(R.id.realize_btn).performClick();
		// Waits for the result dialog, whose title view only exists once the realize request has
		// returned.
		Session.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_title) != null);
		assertEquals("2", watch.getJSONArray("wishes").getJSONObject(0).getString("status"));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
		assertEquals(CreateWishTreeActivity.class.getName(), started(r));
		// The realize screen finishes after starting the create screen, which can happen after the
		// start, hence the wait.
		Session.waitFor(r::isFinishing);
		// reopened, the realized wish is no longer offered
		ListView again = Robolectric.buildActivity(RealizeWishTreeActivity.class, next).setup().get().findViewById(R.id.listview);
		Session.waitFor(() -> again.getCount() > 0);
		assertEquals(1, again.getCount());
	}

	/**
	 * With every task finished and nextStep 3, a strong enough shake shows a wish dialog with a
	 * play button, or a toast once there are no wishes.
	 */
	@Test
	public void shakeWhenEveryTaskIsDonePicksAWishOrTellsThereIsNone() throws Exception {
		JSONArray tasks = watch.getJSONArray("tasks");
		for (int i = 0; i < tasks.length(); i++) {
			tasks.getJSONObject(i).put("status", WishTreeTaskBean.TASK_STATUS_FINISHED);
		}
		watch.getJSONObject("wishTree").put("nextStep", 3);
		// Robolectric's SensorManager has no accelerometer unless one is added, so the screen
		// would have nothing to listen to.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Intent next = Session.nextStarted(build(false));
		ActivityController<RealizeWishTreeActivity> c = Robolectric.buildActivity(RealizeWishTreeActivity.class, next).setup();
		rowsAndClip(c.get(), 2);
		shake(12);
		// A shake of 12 leaves the latest dialog without a play button, so no wish was picked.
		assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.play_btn));
		shake(25);
		AlertDialog wish = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(wish.isShowing() && wish.findViewById(R.id.play_btn) != null);
		wish.findViewById(R.id.dialog_cancel_btn).performClick();
		closedReleasesPlayer(c);

		watch.put("wishes", new JSONArray());
		Robolectric.buildActivity(RealizeWishTreeActivity.class, next).setup();
		// A negative x counts the same as a positive one, reaching the empty-wishes branch.
		shake(-25);
		assertEquals("There are no wishes yet", ShadowToast.getTextOfLatestToast());
	}
}
