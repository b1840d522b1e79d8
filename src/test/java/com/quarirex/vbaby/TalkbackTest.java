/*
 * Runs the voice chat path end to end under Robolectric. Messages pushed through the inherited
 * session s are stored by TalkBackDBOper, acknowledged to the server, broadcast and notified, then
 * shown by ChatActivity through ChatAdapter. The helpers build ChatBean rows tied to one login,
 * open the chat from the home screen and force a list layout so that row views exist. setUp resets
 * two app singletons and records each MediaPlayer that gets created. Each test logs in first, then
 * seeds the database, and only then opens the chat, because the chat reads its rows when it is
 * created.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.ChatActivity;
import com.quarirex.vbaby.activity.LoginActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.adapter.ChatAdapter;
import com.quarirex.vbaby.database.TalkBackDBOper;
import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.DateUtils;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.torteren.datacenter.entity.UserLoginACK;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TalkbackTest extends SessionTest {
	/**
	 * Relative clip path used as a message URL; MediaUitl.getNetworkVoicePath maps it to the local
	 * file that the download lands in.
	 */
	static final String CLIP = "voice/clip.wav";
	/**
	 * Holds the MediaPlayer created most recently, assigned by the create listener in setUp, so
	 * after a tap it is the player the chat screen built.
	 */
	MediaPlayer player;

	@Before
	public void setUp() throws Exception {
		// the app's singletons keep the context (and database/cache dirs) of the test that made them
		ReflectionHelpers.setStaticField(TalkBackDBOper.class, "dbOper", null);
		ReflectionHelpers.setStaticField(DownladManager.class, "instance", null);
		// Registered before any activity starts, so the player the chat creates when a voice row
		// is tapped is captured here.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
	}

	/**
	 * setUp clears dbOper, so the first call in each test builds a new instance bound to this
	 * test's application.
	 */
	TalkBackDBOper db() {
		return TalkBackDBOper.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * userId and sn come from the ack so that queryAllInfo(ack) finds the row; a sender equal to
	 * ack.sn gives the watch-side row kinds in rowKindsAndCloseTimes. Status 1 is the value that
	 * the playback test sees drop to 0 once the row is played.
	 */
	static ChatBean bean(UserLoginACK ack, String id, String sender, int infoType, String date) {
		ChatBean b = new ChatBean();
		b.setServiceId(id);
		b.setSenderId(sender);
		b.setInfoType(infoType);
		b.setDate(date);
		b.setUserId(String.valueOf(ack.userId));
		b.setSn(ack.sn);
		b.setStatus(1);
		return b;
	}

	/**
	 * The intent is checked before the activity is built; setup() then runs create, start and
	 * resume, so any rows must already be inserted.
	 */
	ChatActivity openChat(MainActivity main) {
		main.findViewById(R.id.home_talkback).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ChatActivity.class, next).setup().get();
	}

	/** Lays the list out tall enough for every row and returns the row at position. */
	static View row(ChatActivity chat, int position) {
		ListView lv = chat.findViewById(R.id.chat_listview);
		// Robolectric lays nothing out by itself; an exact 480 by 8000 size makes the ListView
		// create child views for all rows these tests use.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 8000);
		// Child views are indexed from the first visible position, not from the adapter position,
		// hence the subtraction.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	static ChatAdapter adapter(ChatActivity chat) {
		return (ChatAdapter) ((ListView) chat.findViewById(R.id.chat_listview)).getAdapter();
	}

	static int shown(View row, int id) {
		return row.findViewById(id).getVisibility();
	}

	/**
	 * Fields are zero-padded so that the strings sort in time order; date(3, 7) ends in
	 * "10:03:07".
	 */
	static String date(int minutes, int seconds) {
		return String.format("2026-05-01 10:%02d:%02d", minutes, seconds);
	}

	/**
	 * Checks one push along all four outputs (database row, server ack, broadcast, notification
	 * 5), then checks that with auto-login off the notification opens the login screen instead.
	 */
	@Test
	public void pushedTalkbackIsStoredAckedBroadcastAndNotified() throws Exception {
		s.loginToMain();
		UserLoginACK ack = s.service.ack;
		List<Intent> got = new ArrayList<>();
		// Collects every action_talk_back broadcast so the wait below can require exactly one.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, new IntentFilter("action_talk_back"), Context.RECEIVER_NOT_EXPORTED);
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		String id = s.server.pushTalkback(Session.SN, CLIP, 4);
		Session.waitFor(() -> s.server.chatAcked(id) && got.size() == 1 && shadowOf(nm).size() == 1);
		List<ChatBean> stored = db().queryAllInfo(ack);
		assertEquals(1, stored.size());
		assertEquals(id, stored.get(0).getServiceId());
		assertEquals(CLIP, stored.get(0).getUrl());
		// The broadcast extra carries the stored beans as a serializable List, with the pushed
		// message first.
		assertEquals(id, ((List<ChatBean>) got.get(0).getSerializableExtra("name_talk_back")).get(0).getServiceId());
		Notification n = shadowOf(nm).getNotification(5);
		assertEquals("Voice message", shadowOf(n).getContentTitle());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		assertEquals(id, adapter(chat).getItem(0).getServiceId());

		ConfigurationData.saveSpDataBoolean(RuntimeEnvironment.getApplication(), "if_aouto_login", false);
		String id2 = s.server.pushTalkback(Session.SN, CLIP, 2);
		// Waits until notification 5 has been replaced by a new object, which shows that the
		// second push re-posted it under the same id.
		Session.waitFor(() -> s.server.chatAcked(id2) && shadowOf(nm).getNotification(5) != n);
		assertEquals(2, db().queryAllInfo(ack).size());
		assertEquals(LoginActivity.class.getName(), shadowOf(shadowOf(nm).getNotification(5).contentIntent)
				.getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Seeds 25 rows: voice m0 to m23 one minute apart, plus text m24 ten seconds after m23. The
	 * first page shows the 10 newest. Row 9 (m24) hides its timestamp because it is within 30 s of
	 * m23, while row 8 (m23) is 60 s after m22 and shows one.
	 */
	@Test
	public void chatPagesBackwardsShowsTimesTextAndLiveArrivals() throws Exception {
		MainActivity main = s.loginToMain();
		UserLoginACK ack = s.service.ack;
		List<ChatBean> beans = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			beans.add(bean(ack, "m" + i, ack.sn, 1, date(i, 0)));
		}
		ChatBean text = bean(ack, "m24", ack.sn, 2, date(23, 10));
		text.setText("hello");
		beans.add(text);
		db().insertList(ack, beans);
		ChatActivity chat = openChat(main);
		assertEquals(10, adapter(chat).getCount());
		View last = row(chat, 9);
		assertEquals("hello", ((TextView) last.findViewById(R.id.item_text_tv)).getText().toString());
		assertEquals(View.GONE, shown(last, R.id.item_timestamp_tv));
		assertEquals(View.VISIBLE, shown(row(chat, 8), R.id.item_timestamp_tv));

		ListView lv = chat.findViewById(R.id.chat_listview);
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		// Each scroll to the top that ends idle loads one older page: 10 becomes 20, then 25. The
		// third try stays at 25 because 25 rows make only 3 pages.
		for (int expected : new int[] { 20, 25, 25 }) {
			lv.setSelection(0);
			row(chat, 0);
			scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			assertEquals(expected, adapter(chat).getCount());
		}
		assertEquals("m0", adapter(chat).getItem(0).getServiceId());

		s.server.pushTalkback("SN0002", CLIP, 3); // the account's other watch: not in this chat
		String id = s.server.pushTalkback(Session.SN, CLIP, 3);
		// A count of 26 rather than 27 shows that the SN0002 push was left out of this chat.
		Session.waitFor(() -> adapter(chat).getCount() == 26);
		assertEquals(id, adapter(chat).getItem(25).getServiceId());
		assertNotNull(adapter(chat).getItem(25).getId()); // stored, so it can be deleted
		// The live arrival is appended without dropping the history paged in above.
		assertEquals("m0", adapter(chat).getItem(0).getServiceId());
	}

	/**
	 * Covers start, stop, replay to the end, state that survives a reload, and a voice row with no
	 * URL.
	 */
	@Test
	public void tappingVoiceRowPlaysStopsAndEnds() throws Exception {
		MainActivity main = s.loginToMain();
		UserLoginACK ack = s.service.ack;
		ChatBean voice = bean(ack, "v1", ack.sn, 1, date(1, 0));
		voice.setUrl(CLIP);
		voice.setDuration(3);
		db().insertList(ack, Arrays.asList(voice, bean(ack, "v2", ack.sn, 1, date(2, 0))));
		ChatActivity chat = openChat(main);
		File clip = new File(MediaUitl.getNetworkVoicePath(chat, CLIP));
		// The chat starts downloading the clip when it opens; a non-empty file means the player
		// can be given its media info.
		Session.waitFor(() -> clip.length() > 0);
		// Declares a 1000 ms clip, so idling 1500 ms later lets playback complete.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));

		View r = row(chat, 0);
		assertEquals(View.VISIBLE, shown(r, R.id.item_new_img));
		r.findViewById(R.id.item_message_ll).performClick();
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, shown(r, R.id.item_voice_img));
		assertTrue(((AnimationDrawable) r.findViewById(R.id.item_voice_img).getBackground()).isRunning());
		assertEquals(View.GONE, shown(r, R.id.item_new_img));
		// queryAllInfo's second row is expected to have status 0 after the tap, matching the
		// new-message marker being hidden.
		assertEquals(0, db().queryAllInfo(ack).get(1).getStatus());

		// a new message reloads the list while the clip plays: the row still plays, the next tap stops it
		s.server.pushTalkback(Session.SN, CLIP, 3);
		Session.waitFor(() -> adapter(chat).getCount() == 3);
		// The row is read again because the reload may have bound new views; the running animation
		// shows the playing state was kept.
		r = ((ListView) chat.findViewById(R.id.chat_listview)).getChildAt(0);
		assertTrue(((AnimationDrawable) r.findViewById(R.id.item_voice_img).getBackground()).isRunning());
		r.findViewById(R.id.item_message_ll).performClick();
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, shown(r, R.id.item_voice_bg));

		r.findViewById(R.id.item_message_ll).performClick();
		assertTrue(player.isPlaying());
		// 1500 ms is past the 1000 ms clip length, so completion runs and resets the row to its
		// idle look.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, shown(r, R.id.item_voice_bg));
		assertEquals(View.GONE, shown(r, R.id.item_voice_img));

		// Row 1 (v2) was stored without a URL, so tapping it only shows the toast.
		row(chat, 1).findViewById(R.id.item_message_ll).performClick();
		assertEquals("The voice message has no file", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Long press opens a PopupWindow; the application shadow returns the latest one shown.
	 */
	PopupWindow longPress(ChatActivity chat, int position) {
		row(chat, position).findViewById(R.id.item_message_ll).performLongClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void tap(PopupWindow pw, int id) {
		pw.getContentView().findViewById(id).performClick();
	}

	/**
	 * Speakerphone starts on, and the popup label offers the opposite output. Deleting the middle
	 * row removes it from both the adapter and the database, and delete-all empties both.
	 */
	@Test
	public void longPressSwitchesSpeakerDeletesOneAndAll() throws Exception {
		MainActivity main = s.loginToMain();
		UserLoginACK ack = s.service.ack;
		List<ChatBean> beans = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			beans.add(bean(ack, "d" + i, ack.sn, 1, date(i, 0)));
			beans.get(i).setUrl("voice/d" + i + ".wav");
		}
		db().insertList(ack, beans);
		ChatActivity chat = openChat(main);
		assertTrue(chat.isSpeakerphone());
		PopupWindow pw = longPress(chat, 0);
		TextView label = pw.getContentView().findViewById(R.id.telephone_receiver_btn);
		assertEquals("Use the earpiece", label.getText().toString());
		tap(pw, R.id.telephone_receiver_btn);
		assertFalse(chat.isSpeakerphone());
		label = longPress(chat, 0).getContentView().findViewById(R.id.telephone_receiver_btn);
		assertEquals("Use the loudspeaker", label.getText().toString());

		tap(longPress(chat, 1), R.id.del_btn);
		assertEquals(2, adapter(chat).getCount());
		assertEquals(Arrays.asList("d0", "d2"), Arrays.asList(adapter(chat).getItem(0).getServiceId(),
				adapter(chat).getItem(1).getServiceId()));
		assertEquals(2, db().queryAllInfo(ack).size());

		tap(longPress(chat, 0), R.id.del_all_btn);
		assertEquals(0, adapter(chat).getCount());
		assertEquals(0, db().queryAllInfo(ack).size());
	}

	/**
	 * Rows are keyed per user by service id: "a" inserted twice for ack stays one row, while the
	 * same "a" for another user with the same sn is stored separately.
	 */
	@Test
	public void insertListSkipsStoredServiceIdsAndPagesRoundUp() {
		UserLoginACK ack = new UserLoginACK(), other = new UserLoginACK();
		ack.userId = 7;
		ack.sn = "W7";
		other.userId = 8;
		other.sn = "W7";
		assertEquals(0, db().queryPageCount(ack));
		db().insertList(ack, Arrays.asList(bean(ack, "a", "W7", 1, date(0, 0))));
		db().insertList(ack, Arrays.asList(bean(ack, "a", "W7", 1, date(0, 0)), bean(ack, "b", "W7", 1, date(0, 1))));
		assertEquals(2, db().queryAllInfo(ack).size());
		db().insertList(other, Arrays.asList(bean(other, "a", "W7", 1, date(0, 0))));
		assertEquals(1, db().queryAllInfo(other).size());
		assertEquals(1, db().queryPageCount(ack));
		// Pairs of row count and expected page count, as 10 rows per page rounded up: 11 rows
		// gives 2 pages, 25 gives 3.
		int[][] pages = { { 10, 1 }, { 11, 2 }, { 20, 2 }, { 25, 3 } };
		// Starts at 2 because "a" and "b" are already stored.
		int n = 2;
		for (int[] p : pages) {
			for (; n < p[0]; n++) {
				db().insertList(ack, Arrays.asList(bean(ack, "p" + n, "W7", 1, date(1, n))));
			}
			assertEquals("rows " + p[0], p[1], db().queryPageCount(ack));
		}
	}

	/**
	 * The view type depends on the sender (userId "7" or sn "W7") and infoType: text (2) gives 0
	 * or 1, voice (1) gives 2 or 3, and infoType 3 or 0 also gives a voice type.
	 */
	@Test
	public void rowKindsAndCloseTimes() {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		UserLoginACK ack = new UserLoginACK();
		ack.userId = 7;
		ack.sn = "W7";
		List<ChatBean> list = new ArrayList<>();
		int[][] kinds = { { 7, 2, 0 }, { 0, 2, 1 }, { 7, 1, 2 }, { 0, 1, 3 }, { 7, 3, 2 }, { 0, 0, 3 } };
		for (int[] k : kinds) {
			list.add(bean(ack, "k", k[0] == 7 ? "7" : "W7", k[1], date(0, 0)));
		}
		ChatAdapter a = new ChatAdapter(chat, ack, list);
		for (int i = 0; i < kinds.length; i++) {
			assertEquals("row " + i, kinds[i][2], a.getItemViewType(i));
		}
		// Times count as close when they differ by less than 30000 ms, in either order: 30999
		// minus 1000 is 29999 and passes, 31000 minus 1000 is 30000 and fails.
		assertTrue(DateUtils.isCloseEnough(1000, 30999));
		assertTrue(DateUtils.isCloseEnough(30999, 1000));
		assertFalse(DateUtils.isCloseEnough(1000, 31000));
		assertFalse(DateUtils.isCloseEnough(31000, 1000));
	}
}
