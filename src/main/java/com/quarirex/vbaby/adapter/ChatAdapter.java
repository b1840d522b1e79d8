/*
 * Binds a list of ChatBean messages to list rows in four layouts, chosen by whether the sender id
 * matches the logged-in user and whether the info type is 2 (text) or anything else (voice).
 * getView inflates or reuses a row, fills a ViewHolder, and hands off to handleTextMessage or
 * handleVoiceMessage. Tapping a voice row stops the row last animated (held in
 * lastAnima/lastHolder), starts its own animation, and calls toPlayVoice. toPlayVoice passes the
 * bean to the MyMediaPlayerListener and saves its played status to the database. Changes to the
 * pending-playback queue mNeedPlays go through mHandler messages, and setPlayerListener must be
 * called before any voice row is tapped, since listener is used without a null check.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.ChatActivity;
import com.quarirex.vbaby.database.TalkBackDBOper;
import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.utils.DateUtils;
import com.quarirex.vbaby.utils.SmileUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.torteren.datacenter.entity.UserLoginACK;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天ListView适配器
 * 
 */
public class ChatAdapter extends BaseAdapter {

	private static final String TAG = "TalkBackAdapter";

	/**
	 * Must match the number of distinct values getItemViewType can return (0 to 3), because the
	 * ListView keeps one recycle pool per view type.
	 */
	private static final int TYPE_COUNT = 4;

	private static final int MESSAGE_TYPE_SENT_TXT = 0;
	private static final int MESSAGE_TYPE_RECV_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_VOICE = 2;
	private static final int MESSAGE_TYPE_RECV_VOICE = 3;

	/**
	 * Message codes handled by mHandler; each one changes mNeedPlays or the playback position.
	 */
	private static final int WHAT_PLAY_NEXT = 0;
	private static final int WHAT_DEL_LAST = 1;
	private static final int WHAT_ADD_ITEM = 2;
	private static final int WHAT_DEL_ALL = 3;

	/**
	 * Row and animation most recently started; stopOtherAnima uses them to reset that row before
	 * another one starts.
	 */
	private ViewHolder lastHolder;

	private AnimationDrawable lastAnima;

	private Context context;

	private UserLoginACK ack;

	private ChatActivity activity;

	// 数据集
	private List<ChatBean> list;

	/**
	 * Voice beans waiting to be played; changed only inside mHandler's handleMessage, so additions
	 * and removals run in the order they were posted.
	 */
	private List<ChatBean> mNeedPlays = new ArrayList<ChatBean>();

	private MyMediaPlayerListener listener;
	
	/**
	 * Index into mNeedPlays of the bean now playing, or -1 when nothing from the queue is playing.
	 */
	private int mPlayIndex = -1;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case WHAT_PLAY_NEXT:// 连续播放
				// msg.obj carries a list position. If the queued bean sits further down the list
				// than that position, it is played directly; otherwise its row view, stored as the
				// bean's tag, gets a simulated tap so the row's animation runs too.
				ChatBean bean = mNeedPlays.get(mPlayIndex);
				int position = (Integer)msg.obj;
				if (bean != null) {
					if (position < list.indexOf(bean)) {// 在可视区外，继续开始播放
						toPlayVoice(bean);
					} else {// 在可视区内
						LinearLayout llMessage = (LinearLayout) bean.getTag();
						if (llMessage != null) {
							llMessage.performClick();
						}
					}
				}
				break;
			case WHAT_DEL_LAST:// 播放完成之后将其移除
				bean = (ChatBean) msg.obj;
				mNeedPlays.remove(bean);
				break;
			case WHAT_ADD_ITEM:// 添加一项
				bean = (ChatBean) msg.obj;
				mNeedPlays.add(bean);
				Log.i(TAG, "ADD_ITEM:" + mNeedPlays.size());
				break;
			// Empties the whole queue, for example after "delete all" in the long-press popup.
			case WHAT_DEL_ALL:
				mNeedPlays.clear();
			default:
				break;
			}
		}
	};


	/**
	 * 按上下文、登录信息、数据集构造
	 * @param context
	 * @param ack
	 * @param list
	 */
	public ChatAdapter(Context context, UserLoginACK ack, List<ChatBean> list) {
		this.context = context;
		this.ack = ack;
		// The context must be a ChatActivity, or this cast throws; the activity is later used for
		// speakerphone state and deletions.
		this.activity = (ChatActivity) context;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Log.i(TAG, "notifyDataSetChanged:"+list.size());
	}

	public ChatBean getItem(int position) {
		// Returns null for positions at or past the end instead of throwing.
		return list == null || position >= list.size() ? null : list
				.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		ChatBean item = getItem(position);
		// Compares the numeric user id as a string, so userId 42 matches a sender id of exactly
		// "42".
		boolean isSend = String.valueOf(ack.userId).equals(item.getSenderId());
		switch (item.getInfoType()) {
		// 文字typeMsg
		case 2:
			if (isSend) {
				return MESSAGE_TYPE_SENT_TXT;
			} else {
				return MESSAGE_TYPE_RECV_TXT;
			}
			// 语音
		case 1:
			if (isSend) {
				return MESSAGE_TYPE_SENT_VOICE;
			} else {
				return MESSAGE_TYPE_RECV_VOICE;
			}
		// Any info type other than 1 or 2 is drawn as voice.
		default:
			if (isSend) {
				return MESSAGE_TYPE_SENT_VOICE;
			} else {
				return MESSAGE_TYPE_RECV_VOICE;
			}

		}
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	private View createViewByMessage(int viewType, int position) {
		switch (viewType) {
		case MESSAGE_TYPE_SENT_TXT:
			return LayoutInflater.from(context).inflate(
					R.layout.item_send_txt, null);
		case MESSAGE_TYPE_RECV_TXT:
			return LayoutInflater.from(context).inflate(
					R.layout.item_received_txt, null);
		case MESSAGE_TYPE_SENT_VOICE:
			return LayoutInflater.from(context).inflate(
					R.layout.item_send_voice, null);
		case MESSAGE_TYPE_RECV_VOICE:
			return LayoutInflater.from(context).inflate(
					R.layout.item_received_voice, null);
		default:
			return LayoutInflater.from(context).inflate(
					R.layout.item_send_voice, null);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatBean item = getItem(position);
		int type = getItemViewType(position);
		final ViewHolder holder;
		// A fresh row only looks up the views its layout has: ivState only for sent text,
		// pb_uploadstate for both sent types, isNew only for received voice. Fields for views a
		// layout lacks stay null.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createViewByMessage(type, position);
			if (item.getInfoType() == 2) {// 文字
				if (type == MESSAGE_TYPE_SENT_TXT) {
					holder.ivState = fView(convertView, R.id.item_state_iv);
					holder.pb_uploadstate = fView(convertView, R.id.pb_uploadstate);
				}
				holder.imgHead = fView(convertView, R.id.item_head_iv);
				holder.tvText = fView(convertView, R.id.item_text_tv);
			} else {
				if (type == MESSAGE_TYPE_SENT_VOICE) {
					holder.pb_uploadstate = fView(convertView, R.id.pb_uploadstate);
				} else {
					// 语音
					holder.isNew = fView(convertView,
							R.id.item_new_img);
				}
				holder.imgHead = fView(convertView, R.id.item_head_iv);
				holder.llMessage = fView(convertView,
						R.id.item_message_ll);
				holder.imgVoice = fView(convertView,
						R.id.item_voice_img);
				holder.tvText = fView(convertView, R.id.item_text_tv);
				holder.tvDuration = fView(convertView,
						R.id.item_duration_tv);
				holder.voiceBg = fView(convertView, R.id.item_voice_bg);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (item.getInfoType() != 2) {// 语音
			StringBuilder sb = new StringBuilder();
			// The bubble width grows with the clip length: two characters per second, capped at 10
			// repeats. A 3-second clip gives "AAAAAA", and a 15-second clip gives 20 characters.
			for (int i = 0; i < item.getDuration() && i < 10; i++) {
				sb.append("AA");
			}
			holder.tvText.setText(sb.toString());
			holder.tvDuration.setText(item.getDuration() + "\"");
			switch (type) {
			case MESSAGE_TYPE_SENT_VOICE:
				// 上传状态
				if (holder.pb_uploadstate != null) {
					// Upload status 0 shows the spinner and hides the duration, 1 shows the
					// duration in red, and any other value shows it in grey.
					if (item.getUploadstatus() == 0) {
						holder.pb_uploadstate.setVisibility(View.VISIBLE);
						holder.tvDuration.setVisibility(View.GONE);
					} else {
						if(item.getUploadstatus() == 1){
							holder.pb_uploadstate.setVisibility(View.GONE);
							holder.tvDuration.setTextColor(0xffcd5c5c);
							holder.tvDuration.setVisibility(View.VISIBLE);
						}else{
							holder.pb_uploadstate.setVisibility(View.GONE);
							holder.tvDuration.setTextColor(0xffa9a9a9);
							holder.tvDuration.setVisibility(View.VISIBLE);
						}

						
					}
				}
				holder.imgVoice
						.setBackgroundResource(R.anim.chat_to_voice);
				setHeadIcon(false, ack.photoId, holder);
				break;

			case MESSAGE_TYPE_RECV_VOICE:
				if (item.getStatus() == 1) {
					// 未播放
					holder.isNew.setVisibility(View.VISIBLE);
				} else {
					holder.isNew.setVisibility(View.GONE);
				}
				holder.imgVoice
						.setBackgroundResource(R.anim.chat_from_voice);
				// A received voice whose sender id equals the logged-in account's sn is drawn with
				// the current device's head icon rather than the message's own head path.
				if (ack.sn.equals(item.getSenderId())) {
					setHeadIcon(true,CurDeviceInfo.getInstance().getHeadIconPath(),holder);
				} else {
					setHeadIcon(false,item.getHeadPath(),holder);
				}
				break;
			}
			// Both voice backgrounds set above are animation drawables. One-shot is turned off so
			// the frames loop until stop() is called.
			AnimationDrawable anima = (AnimationDrawable) holder.imgVoice
					.getBackground();
			anima.setOneShot(false);
			handleVoiceMessage(holder, item, anima);
			// Rows are recycled, so the animation state is rebuilt from item.isPlaying() on every
			// bind; the else branch stops any animation left over from the row's previous item.
			if (item.isPlaying()) {
				holder.voiceBg.setVisibility(View.GONE);
				holder.imgVoice.setVisibility(View.VISIBLE);
				anima.start();
				// the row now showing the playing item is the one a tap stops
				lastAnima = anima;
				lastHolder = holder;
			} else {
				holder.voiceBg.setVisibility(View.VISIBLE);
				holder.imgVoice.setVisibility(View.GONE);
				anima.stop();
			}
		} else {
			handleTextMessage(type, holder, item);
		}
		TextView timestamp = (TextView) convertView
				.findViewById(R.id.item_timestamp_tv);

		// A timestamp appears on the first row and on any row whose time is not close enough, as
		// judged by DateUtils.isCloseEnough, to the previous message's time.
		if (position == 0) {
			timestamp.setText(DateUtils.getTimestampString(context,
					new Date(item.getMsgTime())));
			timestamp.setVisibility(View.VISIBLE);
		} else {
			ChatBean prevMessage = getItem(position - 1);

			if (prevMessage != null
					&& DateUtils.isCloseEnough(item.getMsgTime(),
							prevMessage.getMsgTime())) {
				timestamp.setVisibility(View.GONE);
			} else {
				timestamp.setText(DateUtils.getTimestampString(context,
						new Date(item.getMsgTime())));
				timestamp.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}


	///设置头像
	private void setHeadIcon(final boolean isDeviceIcon , String path , final ViewHolder holder){
		// An empty path or the literal text "null" skips loading and goes straight to the default
		// icon. For a device icon, sex 1 gives the boy icon and any other value the girl icon.
		if(!TextUtils.isEmpty(path)&&!"null".equals(path)){
			// The callback writes into the holder that was passed in when the bitmap arrives. If
			// no bitmap comes back, it falls back to the same defaults as the else branch.
			BitmapCacheManager.getInstance(activity).loadImage(path, new BitmapCacheManager.RetrieveBitmapListener() {
				@Override
				public void onBitmapRetrieve(Bitmap bitmap, String imgPath) {
					if(bitmap!=null){
						holder.imgHead.setImageBitmap(bitmap);
					}else{
						if(isDeviceIcon){
							if(CurDeviceInfo.getInstance().getSex() == 1){
								holder.imgHead.setImageResource(R.drawable.ic_boy);
							}else{
								holder.imgHead.setImageResource(R.drawable.ic_girl);
							}
						}else{
							holder.imgHead.setImageResource(R.drawable.home_icon_head);
						}
					}
				}
			});
		}else{
			if(isDeviceIcon){
				if(CurDeviceInfo.getInstance().getSex() == 1){
					holder.imgHead.setImageResource(R.drawable.ic_boy);
				}else{
					holder.imgHead.setImageResource(R.drawable.ic_girl);
				}
			}else{
				holder.imgHead.setImageResource(R.drawable.home_icon_head);
			}
		}
	}
	
	/**
	 * 文字消息处理
	 * 
	 * @param type
	 * @param holder
	 * @param item
	 */
	private void handleTextMessage(final int type, final ViewHolder holder,
			final ChatBean item) {
		if (type == MESSAGE_TYPE_SENT_TXT) {
				setHeadIcon(false, ack.photoId, holder);

			// For sent text, status 0 shows the spinner, 1 shows the ivState icon, and any other
			// value hides both.
			if (holder.pb_uploadstate != null) {
				if (item.getUploadstatus() == 0) {
					holder.pb_uploadstate.setVisibility(View.VISIBLE);
					holder.ivState.setVisibility(View.GONE);
				} else {
					if(item.getUploadstatus() == 1){
						holder.pb_uploadstate.setVisibility(View.GONE);
						holder.ivState.setVisibility(View.VISIBLE);
					}else{
						holder.pb_uploadstate.setVisibility(View.GONE);
						holder.ivState.setVisibility(View.GONE);
					}
					
				}
			}
		} else {
			setHeadIcon(false,item.getHeadPath(),holder);
		}
		Spannable span = SmileUtils.getSmiledText(context, item.getText());
		holder.tvText.setText(span, TextView.BufferType.SPANNABLE);
		holder.tvText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showLongClickPopup(holder, v, item);
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}

	/**
	 * 语音消息处理
	 * 
	 * @param holder
	 * @param item
	 * @param anima
	 */
	private void handleVoiceMessage(final ViewHolder holder,
			final ChatBean item, final AnimationDrawable anima) {
		// With no url, the tap only shows a toast. If this row's animation is running and it is
		// the row last started, the tap works as a stop toggle. Otherwise the row last started is
		// reset first, then this row starts and becomes lastHolder before playback is requested.
		holder.llMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(item.getUrl())) {
					ToastUtils.showLong(context,R.string.tback_file_null);
				} else {
					if (anima.isRunning()) {
						if (holder.hashCode() == lastHolder.hashCode()) {
							// 停止他播放
							holder.voiceBg.setVisibility(View.VISIBLE);
							holder.imgVoice.setVisibility(View.GONE);
							anima.stop();
							listener.mMediaStop();
							// 置空当前播放语音
							mPlayIndex = -1;
							return;
						} else {
							stopOtherAnima();
						}
					} else {
						stopOtherAnima();
					}
					holder.voiceBg.setVisibility(View.GONE);
					holder.imgVoice.setVisibility(View.VISIBLE);
					// isNew exists only in the received-voice layout, hence the null check.
					if(holder.isNew!=null)holder.isNew.setVisibility(View.GONE);
					anima.start();
					lastAnima = anima;
					lastHolder = holder;
					toPlayVoice(item);
				}
			}
		});
		holder.llMessage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickPopup(holder, v, item);
				return true;
			}
		});
	}

	/**
	 * 显示长按文字或语音弹出菜单
	 * 
	 * @param holder
	 * @param anchor
	 * @param item
	 */
	private void showLongClickPopup(final ViewHolder holder, View anchor,
			final ChatBean item) {
		View view = LayoutInflater.from(context).inflate(R.layout.talkback_del_pop, null);
		final TextView tvTelephoneReceiver = (TextView) view
				.findViewById(R.id.telephone_receiver_btn);
		// The label names the mode the tap switches to: the earpiece text while the speakerphone
		// is on, the loudspeaker text otherwise. It is hidden for items without a url.
		tvTelephoneReceiver.setText(activity.isSpeakerphone() ? R.string.tback_telephone_receiver
				: R.string.tback_loudspeaker);
		if (!TextUtils.isEmpty(item.getUrl())) {
			tvTelephoneReceiver.setVisibility(View.VISIBLE);
		} else {
			tvTelephoneReceiver.setVisibility(View.GONE);
		}
		final PopupWindow pw = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set along with outside-touchable so a touch outside the popup
		// dismisses it.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		tvTelephoneReceiver.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After toggling the audio route, the tap on the message row is replayed, running
				// the same play/stop logic as a user tap.
				activity.setSpeakerphoneOn(!activity.isSpeakerphone());
				holder.llMessage.performClick();
				pw.dismiss();
			}
		});
		view.findViewById(R.id.del_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The activity deletes the item, and the same bean is then queued for
						// removal from mNeedPlays.
						activity.delTalkback(item);
						sendMessage(item, WHAT_DEL_LAST);
						pw.dismiss();
					}
				});
		view.findViewById(R.id.del_all_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.delAllTalkback();
						sendMessage(null, WHAT_DEL_ALL);
						pw.dismiss();
					}
				});
		// Shifts the popup 10 px right and up by one and a half anchor heights; an anchor 80 px
		// tall gives a y offset of -120.
		pw.showAsDropDown(anchor, 10, -anchor.getHeight() * 3 / 2);
	}
	
	/**
	 * 停止其他播放
	 */
	public void stopOtherAnima() {
		// Does nothing until some row has been started.
		if (lastAnima != null && lastHolder != null) {
			lastAnima.stop();
			lastHolder.voiceBg.setVisibility(View.VISIBLE);
			lastHolder.imgVoice.setVisibility(View.GONE);
		}
	}

	/**
	 * 播放结束，停止当前播放动画
	 * 
	 * @param position
	 */
	public void playNext(int position) {
		stopOtherAnima();
	}

	/**
	 * Returns the view cast to whatever type the caller assigns it to, or null when the id is
	 * absent or the lookup throws. A wrong target type fails at the assignment, not here.
	 */
	private <T extends View> T fView(final View holder, final int id) {
		View view_fv = null;
		try {
			view_fv = holder.findViewById(id);
		} catch (Exception ex) {
			view_fv = null;
		}
		return (T) view_fv;
	}

	public interface MyMediaPlayerListener {
		void mMediaPlay(ChatBean bean);

		void mMediaStop();
	}

	public void setPlayerListener(MyMediaPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * 播放一个TalkBack
	 * 
	 * @param bean
	 */
	private void toPlayVoice(ChatBean bean) {
		// Status 0 marks the clip as heard, so received rows stop showing isNew on their next
		// bind.
		bean.setStatus(0);
		mPlayIndex = mNeedPlays.indexOf(bean);
		// Removal is posted to mHandler rather than done inline, so it runs after the current
		// message. When called from WHAT_PLAY_NEXT, the get() there has already finished.
		if (mPlayIndex != -1) {// 在待播放列表中，将其移除
			sendMessage(bean, WHAT_DEL_LAST);
		}
		listener.mMediaPlay(bean);
		// updateItem returning zero or less counts as a failed save; it is only logged, and
		// playback has already been requested.
		if (TalkBackDBOper.getInstance(context).updateItem(bean) <= 0) {
			Log.i(TAG, "语音状态未修改成功");
		} else {
			Log.i(TAG, "语音状态修改成功");
		}
	}

	/**
	 * 其他请求发送Handler信息
	 * 
	 * @param obj
	 * @param what
	 */
	private void sendMessage(Object obj, int what) {
		// Reuses a pooled Message and posts it to mHandler, so queue changes apply in the order
		// they were sent.
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * Fields not present in the row's layout type stay null; see getView for which layouts fill
	 * which fields.
	 */
	private class ViewHolder {
		public ImageView imgHead;
		public TextView tvText, tvDuration;
		public ImageView ivState;
		public LinearLayout llMessage;
		public View voiceBg;
		public ImageView imgVoice;
		public ProgressBar pb_uploadstate;
		public View isNew;
	}

}
