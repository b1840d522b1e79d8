/*
 * Shows the talk-back messages stored for mAck and plays the voice ones. TalkBackDBOper is read
 * one page at a time; each page is reversed and inserted above the rows already in mList, and
 * another page is read when the list comes to rest at its top. mMediaPlay and mMediaStop, the
 * listener given to ChatAdapter, share one MediaPlayer. TalkBackReceiver rebuilds the shown pages
 * when a broadcast arrives, and onDestroy undoes the receiver, player and audio routing set up in
 * onCreate.
 */
package com.quarirex.vbaby.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.ChatAdapter;
import com.quarirex.vbaby.database.TalkBackDBOper;
import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * 对讲界面：手表发来的语音和文字
 * 
 */
public class ChatActivity extends BaseActivity implements ChatAdapter.MyMediaPlayerListener {
	private ListView mListView;
	private ChatAdapter mAdapter;
	/**
	 * Oldest first, newest at the bottom; TalkBackDBOper pages come newest first and are reversed.
	 */
	private List<ChatBean> mList = new ArrayList<ChatBean>();
	/**
	 * Pages loaded so far; loadNextPage increments it before querying, so the first query asks for
	 * page 1 and 0 means nothing is loaded.
	 */
	private int mCurPage = 0;
	/**
	 * Page total from queryPageCount; loadNextPage reads nothing once mCurPage reaches it,
	 * including when it is 0.
	 */
	private int mPageCount = 0;
	private MediaPlayer mMediaPlayer;
	private AudioManager mAudioManager;
	private ChatBean mPlayingBean;
	private TalkBackReceiver receiver = new TalkBackReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		initTitleBar();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 默认外放
		setSpeakerphoneOn(true);
		initPlayer();
		initView();
		initReceiver();
		mPageCount = TalkBackDBOper.getInstance(this).queryPageCount(mAck);
		// Scrolls to the newest row only if the first page had rows, so an empty history never
		// selects position -1.
		if (loadNextPage() > 0) {
			mListView.setSelection(mList.size() - 1);
		}
	}

	private void initTitleBar() {
		TextView tvTitle = fView(R.id.title_tv);
		tvTitle.setText(R.string.talkback);
		fView(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlayAnima();
			}
		});
	}

	private void initView() {
		mListView = fView(R.id.chat_listview);
		mAdapter = new ChatAdapter(this, mAck, mList);
		mAdapter.setPlayerListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滑到顶部时加载更早的一页
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
					int added = loadNextPage();
					if (added > 0) {
						// The prepended rows push the former first row to index added, so
						// selecting it keeps the same message on screen; with 20 new rows the old
						// row 0 becomes row 20.
						mListView.setSelection(added);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter("action_talk_back");
		// From Android 13 a runtime receiver must say whether it is exported;
		// RECEIVER_NOT_EXPORTED means other apps cannot deliver to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Puts the next older page above the current rows and returns how many rows it added.
	 */
	private int loadNextPage() {
		if (mCurPage >= mPageCount) {
			return 0;
		}
		mCurPage++;
		List<ChatBean> page = TalkBackDBOper.getInstance(this).queryByPage(mAck, mCurPage);
		// Reversed, then inserted at 0: a page holding messages 30 down to 11 becomes 11 to 30 and
		// lands above rows 31 to 50 already shown.
		Collections.reverse(page);
		downMedia(page);
		mList.addAll(0, page);
		mAdapter.notifyDataSetChanged();
		return page.size();
	}

	/**
	 * 预先下载语音文件，播放时从本地读取
	 */
	private void downMedia(List<ChatBean> beans) {
		for (ChatBean bean : beans) {
			if (!TextUtils.isEmpty(bean.getUrl())) {
				DownladManager.getInstance(this).downloadVideo(bean.getUrl(), null);
			}
		}
	}

	@Override
	public void mMediaPlay(ChatBean bean) {
		setPlayingBean(bean);
		try {
			// reset returns the player to the idle state from any earlier state, which
			// setDataSource requires; without it a second play would throw.
			mMediaPlayer.reset();
			mMediaPlayer.setAudioStreamType(isSpeakerphone() ? AudioManager.STREAM_MUSIC
					: AudioManager.STREAM_VOICE_CALL);
			mMediaPlayer.setDataSource(MediaUitl.getNetworkVoicePath(this, bean.getUrl()));
			// prepare blocks until the source is ready; any failure here or above lands in the
			// catch, which clears the playing mark through stopPlayAnima.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			stopPlayAnima();
		}
	}

	@Override
	public void mMediaStop() {
		setPlayingBean(null);
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 播放结束或失败，停止该条的播放动画
	 */
	private void stopPlayAnima() {
		// indexOf matches by instance, giving -1 when nothing is playing or the bean has left
		// mList; that position goes to the adapter before the mark is cleared.
		mAdapter.playNext(mList.indexOf(mPlayingBean));
		setPlayingBean(null);
	}

	/**
	 * 标记正在播放的一条（列表重新绑定时保持播放动画），清除上一条的标记
	 */
	private void setPlayingBean(ChatBean bean) {
		if (mPlayingBean != null) {
			mPlayingBean.setPlaying(false);
		}
		mPlayingBean = bean;
		if (bean != null) {
			bean.setPlaying(true);
		}
	}

	public boolean isSpeakerphone() {
		return mAudioManager.isSpeakerphoneOn();
	}

	public void setSpeakerphoneOn(boolean on) {
		// 听筒播放使用通话模式
		mAudioManager.setMode(on ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager.setSpeakerphoneOn(on);
	}

	/**
	 * mList.remove matches by instance, so bean must be the very object held in the list.
	 */
	public void delTalkback(ChatBean bean) {
		TalkBackDBOper.getInstance(this).deleteItem(bean);
		mList.remove(bean);
		mAdapter.notifyDataSetChanged();
	}

	public void delAllTalkback() {
		TalkBackDBOper.getInstance(this).delAll(mAck);
		mList.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// mMediaStop runs before release because calling isPlaying on a released player throws.
		unregisterReceiver(receiver);
		mMediaStop();
		mMediaPlayer.release();
		// 恢复音频设置
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setSpeakerphoneOn(false);
		super.onDestroy();
	}

	class TalkBackReceiver extends BroadcastReceiver {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			List<ChatBean> beans = (List<ChatBean>) intent.getSerializableExtra("name_talk_back");
			if (beans != null && beans.size() > 0) {
				// 新消息已存入数据库：重新读取已显示的页（只有本手表的消息，带数据库 id）
				int pages = Math.max(mCurPage, 1);
				mList.clear();
				mCurPage = 0;
				mPageCount = TalkBackDBOper.getInstance(ChatActivity.this).queryPageCount(mAck);
				while (mCurPage < pages && loadNextPage() > 0) {
				}
				// 重新读取的正在播放的那条仍标记为播放中
				for (ChatBean bean : mList) {
					// The reloaded rows are new objects, so the playing row is found by database
					// id and the flag moves to its new instance; setPlayingBean clears the old
					// one.
					if (mPlayingBean != null && bean.getId().equals(mPlayingBean.getId())) {
						setPlayingBean(bean);
					}
				}
				mListView.setSelection(mList.size() - 1);
			}
		}
	}
}
