/*
 * Shows one wish tree: it loads the tree from the network, then loads the tree's tasks (grouped by
 * day) and its wish list, and shows tree size, progress and tasks. mTaskList is the adapter's
 * data: the network callbacks refill it and rebuild the list rows. The task status dialog, status
 * updates and task release are open only to admin users. One MediaPlayer is shared by all voice
 * tasks, and curTaskBean tracks which task's voice last started. When the tree reports nextStep 2
 * or 3, the screen hands the tree to RealizeWishTreeActivity and closes itself.
 */
package com.quarirex.vbaby.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.WishBean;
import com.quarirex.vbaby.entity.WishTreeBean;
import com.quarirex.vbaby.entity.WishTreeTaskBean;
import com.quarirex.vbaby.entity.WishTreeTaskBean.TaskBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own click events for the title-bar history button, the release-task button and the
 * gift area.
 */
public class WishTreeActivity extends BaseActivity implements OnClickListener {
	private static final int LEVEL_WISH_TREE_1 = 1;
	private static final int LEVEL_WISH_TREE_2 = 2;
	private static final int LEVEL_WISH_TREE_3 = 3;
	private static final int LEVEL_WISH_TREE_4 = 4;
	private static final int LEVEL_WISH_TREE_5 = 5;
	/**
	 * checkReleaseTask refuses a new task once today's group already holds this many tasks.
	 */
	private static final int TODAY_TASK_CEILING = 3;
	/**
	 * Compared against the launching intent's flags (getFlags), not an extra. Flags equal to 0
	 * show the history button; any other value hides the release-task layout.
	 */
	public static final int FLAG_CURRENT = 0;
	public static final int FLAG_HISTORY = 1;
	/**
	 * An awardCount of 2 shows both award icons, 1 shows only the first, and any other value hides
	 * both.
	 */
	private static final int AWARD_1 = 1;
	private static final int AWARD_2 = 2;
	private Context context = this;
	private WishTreeBean mWishTreeBean;
	private Gson gson = new Gson();
	private TextView tvWaterNum, tvGiftNum;
	private ImageView ivWishTree;
	/**
	 * Stays -1 until onCreate copies the intent flags into it.
	 */
	private int flag = -1;
	private ListView listView;
	private boolean isAdamin = false;
	/**
	 * Only its size is shown on screen, as the gift count.
	 */
	private List<WishBean> mWishList = new ArrayList<WishBean>();
	/**
	 * Each entry is one day's group of tasks. checkReleaseTask treats element 0 as the group to
	 * test against today's date.
	 */
	private List<WishTreeTaskBean> mTaskList = new ArrayList<WishTreeTaskBean>();
	CommonAdapter<WishTreeTaskBean> mAdapter;
	/**
	 * format parses and compares the day strings from the server; sdf turns a parsed day into a
	 * month-day label for display.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
	private MediaPlayer mMediaPlayer;
	/**
	 * The task whose voice last started; the completion listener and playVoice use it to clear
	 * that task's playing flag.
	 */
	private TaskBean curTaskBean;
	private View listTopLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wish_tree);
		initTitleBar();
		mWishTreeBean = (WishTreeBean) getIntent().getSerializableExtra(
				"wishTreeBean");
		// The launch mode comes from the intent flags, so any launcher that adds flags switches
		// this screen to history mode.
		flag = getIntent().getFlags();
        isAdamin =  SPUtils.getBooleanValue(context, "isAdmin", false);
        // Created once and reused for every voice task; onDestroy stops and releases it.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // When playback ends, the current task's playing flag is cleared and the list is redrawn,
        // so its button reads "play" again.
        mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	stopVoice(curTaskBean);
            }
        });
		if (flag == FLAG_CURRENT) {
			Button btnRight = fView(R.id.right_btn);
			btnRight.setBackgroundResource(R.drawable.ic_history);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setOnClickListener(this);
		} else {
			fView(R.id.release_task_layout).setVisibility(View.GONE);
		}
		tvWaterNum = fView(R.id.water_num_tv);
		tvGiftNum = fView(R.id.gift_num_tv);
		ivWishTree = fView(R.id.tree_iv);
		listTopLayout = fView(R.id.list_top_layout);
		fView(R.id.release_task_btn).setOnClickListener(this);
		fView(R.id.gift_layout).setOnClickListener(this);
		TextView tvEmpty = fView(R.id.empty_tv);
		listView = fView(R.id.listview);
		listView.setEmptyView(tvEmpty);
		// The adapter must exist before initData, because every network callback calls
		// notifyDataSetChanged on it.
		initAdapter();
		listView.setAdapter(mAdapter);
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.release_task_btn:
			if(!isAdamin){
				ToastUtils.showLong(context, R.string.non_admin_cannot_edit);
				break;
			}
			if (mWishTreeBean != null) {
				// Request code 0; onActivityResult reloads the task list when the release screen
				// returns RESULT_OK.
				if (checkReleaseTask()) {
					Intent intent = new Intent(this, ReleaseTaskActivity.class);
					intent.putExtra("wishingTreeId", mWishTreeBean.id);
					startActivityForResult(intent, 0);
				} else {
					ToastUtils.showLong(context, R.string.reach_task_ceiling);
				}
			}
			break;
		case R.id.gift_layout:
			if(!isAdamin){
				ToastUtils.showLong(context, R.string.non_admin_cannot_edit);
				break;
			}
			// The gate uses the tree's wishCount, not the size of the loaded wish list shown in
			// tvGiftNum.
			if (mWishTreeBean != null && mWishTreeBean.wishCount > 0) {
				Intent intent = new Intent(this, WishListActivity.class);
				intent.putExtra("wishingTreeId", mWishTreeBean.id);
				startActivity(intent);
			} else {
				ToastUtils.showLong(context, R.string.dont_have_wish);
			}
			break;
		case R.id.right_btn:
			startActivity(new Intent(context, WishTreeHistoryActivity.class));
			break;
		default:
			break;
		}
	}

	private void initAdapter() {
		mAdapter = new CommonAdapter<WishTreeTaskBean>(this, mTaskList,
				R.layout.item_wish_tree_task) {
			// Rebuilds one day's row: its date label, one child view per task, and the divider.
			@Override
			public void convert(ViewHolder holder, final WishTreeTaskBean item) {

				// If item.time fails to parse, the error is printed and the rest of the row still
				// renders.
				try {
					Date date = format.parse(item.time);
					holder.setTextView(R.id.time_tv, sdf.format(date));
				} catch (Exception e) {
					e.printStackTrace();
				}
				LinearLayout taskLayout = (LinearLayout) holder
						.getView(R.id.rask_layout);
				// Removing the old children first keeps a rebound row from piling a second copy of
				// its tasks onto the first.
				taskLayout.removeAllViews();
				for (final TaskBean task : item.taskList) {
					View child;
					// Voice tasks use the voice layout; every other type uses the text layout.
					if (task.type == WishTreeTaskBean.TASK_TYPE_VOICE) {// 语音
						child = LayoutInflater.from(WishTreeActivity.this)
								.inflate(R.layout.item_voice_task, null);
					} else {
						child = LayoutInflater.from(WishTreeActivity.this)
								.inflate(R.layout.item_text_task, null);
					}
					TextView tvTaskName = (TextView) child
							.findViewById(R.id.task_name_tv);
					// A text task's name is disabled, so its click listener never plays anything.
					// A voice task's label shows stop or play from its playing flag.
					if (task.type == WishTreeTaskBean.TASK_TYPE_TEXT) {
						setTaskName(tvTaskName, task.content);
						tvTaskName.setEnabled(false);
					} else {
						if (task.voicePlayStatus) {
							tvTaskName.setText(R.string.stop);
						} else {
							tvTaskName.setText(R.string.play);
						}
						tvTaskName.setEnabled(true);
					}
					// The listener toggles playback. playVoice and stopVoice both redraw the whole
					// list, and that redraw is what updates this label.
					tvTaskName.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (task.voicePlayStatus) {
								stopVoice(task);
							} else {
								playVoice(task);
							}
						}
					});
					ImageView ivAward1 = (ImageView) child
							.findViewById(R.id.award1_iv);
					ImageView ivAward2 = (ImageView) child
							.findViewById(R.id.award2_iv);
					setAwardNum(ivAward1, ivAward2, task.awardCount);
					Button btnStatus = (Button) child
							.findViewById(R.id.award_status_btn);
					setAwardStatus(btnStatus, task.status);
					btnStatus.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(!isAdamin){
								ToastUtils.showLong(context, R.string.non_admin_cannot_edit);
							}else {
								// The group's day is compared with today as yyyy-MM-dd strings;
								// only today's group gets the dialog that can mark a task
								// unfinished.
								String today = format.format(new Date());
								if (today.equals(item.time)) {// 当天
									showUpdateTaskStatusDialog(task, true);
								} else {// 历史
									showUpdateTaskStatusDialog(task, false);
								}
							}
							
						}
					});
					taskLayout.addView(child);
				}
				// Hides the divider under the last group. For example, with three groups only
				// index 2 gets INVISIBLE.
				if (mTaskList.indexOf(item) < mTaskList.size() - 1) {// 不是最后一个
					holder.getView(R.id.line_v).setVisibility(View.VISIBLE);
				} else {
					holder.getView(R.id.line_v).setVisibility(View.INVISIBLE);
				}
			}
		};
	}

	private void setTaskName(TextView tv, String taskName) {
		tv.setText(taskName);
	}

	private void setAwardNum(ImageView iv1, ImageView iv2, int awardNum) {
		if (awardNum == AWARD_2) {
			iv1.setVisibility(View.VISIBLE);
			iv2.setVisibility(View.VISIBLE);
		} else if (awardNum == AWARD_1) {
			iv1.setVisibility(View.VISIBLE);
			iv2.setVisibility(View.GONE);
		} else {
			iv1.setVisibility(View.GONE);
			iv2.setVisibility(View.GONE);
		}
	}

	/**
	 * Draft, unfinished and finished statuses give a grey, disabled button. Any other status gives
	 * an enabled theme button, and only that button can open the status dialog.
	 */
	private void setAwardStatus(Button btn, int status) {
		// 1草稿 2已下发 3未完成 4已完成
		switch (status) {
		case WishTreeTaskBean.TASK_STATUS_DRAFT:
			btn.setVisibility(View.VISIBLE);
			btn.setText(R.string.task_status_draft);
			btn.setBackgroundResource(R.drawable.gainsboro);
			btn.setEnabled(false);
			break;
		case WishTreeTaskBean.TASK_STATUS_UNFINISHED:
			btn.setVisibility(View.VISIBLE);
			btn.setText(R.string.task_status_unfinished);
			btn.setBackgroundResource(R.drawable.gainsboro);
			btn.setEnabled(false);
			break;
		case WishTreeTaskBean.TASK_STATUS_FINISHED:
			btn.setVisibility(View.VISIBLE);
			btn.setText(R.string.task_status_finished);
			btn.setBackgroundResource(R.drawable.gainsboro);
			btn.setEnabled(false);
			break;

		default:
			btn.setVisibility(View.VISIBLE);
			btn.setText(R.string.task_status_issued);
			btn.setBackgroundResource(R.drawable.theme_drawable);
			btn.setEnabled(true);
			break;
		}
	}

	/**
	 * The finish button always sends FINISHED. The other button sends UNFINISHED only for today's
	 * tasks; for older days it is relabelled and only closes the dialog.
	 */
	@SuppressLint("InflateParams")
	private void showUpdateTaskStatusDialog(final TaskBean task,
			final boolean isToday) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_update_task_status, null);
		final AlertDialog builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		Button btnFinish = (Button) view.findViewById(R.id.dialog_ok_btn);
		Button btnUnFinish = (Button) view.findViewById(R.id.dialog_cancel_btn);
		if (!isToday) {
			btnUnFinish.setText(R.string.task_status_unfinished2);
		}
		view.findViewById(R.id.close_iv).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						builder.dismiss();
					}
				});
		btnFinish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();
				updateTaskStatus(task, WishTreeTaskBean.TASK_STATUS_FINISHED);
			}
		});
		btnUnFinish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isToday) {
					updateTaskStatus(task, WishTreeTaskBean.TASK_STATUS_UNFINISHED);
				}
				builder.dismiss();
			}
		});
		builder.show();
	}

	private void initData() {
		getWishTree();
	}

	/**
	 * Requests the tree, then in its callback starts the task-list and wish-list requests. The
	 * progress indicator closes whenever the callback runs; null data closes it silently.
	 */
	private void getWishTree() {
		CommonHelper.showProgress(this, R.string.pulling_data);
		NetWorkManager.getInstance().getWishTree(mAck.sn, mAck.userId, 1,
				new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						CommonHelper.closeProgress();
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								String retCode = jo.getString("retCode");
								String message = jo.getString("message");
								if ("0".equals(retCode)) {
									JSONArray ja = jo.getJSONArray("data");
									// Only the first element of data is read. An empty array
									// throws, the catch reports it, and the views keep their
									// defaults.
									mWishTreeBean = gson.fromJson(ja.getString(0),
											WishTreeBean.class);
									// Both follow-up requests are sent before setupView, which may
									// finish this activity; their callbacks can still arrive
									// afterwards.
									if (mWishTreeBean != null) {
										getWishTreeTaskListByWishTreeId(mWishTreeBean.id);
										getWishListByWishTreeId(mWishTreeBean.id);
										setupView();
									}
								}else{
									ToastUtils.showLong(context, message);
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.showLong(context, R.string.data_request_fail);
							}
						}
					}
				});
	}

	/**
	 * The water label reads finished/total, e.g. 2 of 5 tasks gives "2/5". Level 1 maps to the
	 * small tree, 2–3 to the medium tree and 4–5 to the big tree; other levels leave the image as
	 * it was.
	 */
	private void setupView() {
		tvWaterNum.setText(mWishTreeBean.finishTaskNumber + "/" + mWishTreeBean.taskNumber);
		tvGiftNum.setText(String.valueOf(mWishTreeBean.wishCount));
		switch (mWishTreeBean.level) {
		case LEVEL_WISH_TREE_1:
			ivWishTree.setImageResource(R.drawable.ic_small_tree);
			break;
		case LEVEL_WISH_TREE_2:
			ivWishTree.setImageResource(R.drawable.ic_medium_tree);
			break;
		case LEVEL_WISH_TREE_3:
			ivWishTree.setImageResource(R.drawable.ic_medium_tree);
			break;
		case LEVEL_WISH_TREE_4:
			ivWishTree.setImageResource(R.drawable.ic_big_tree);
			break;
		case LEVEL_WISH_TREE_5:
			ivWishTree.setImageResource(R.drawable.ic_big_tree);
			break;

		default:
			break;
		}
		// Also reached after a status update returns a new tree, so finishing a task can move the
		// user straight to the realize screen.
		if (mWishTreeBean.nextStep == 3 || mWishTreeBean.nextStep == 2) {
			Intent intent = new Intent(context, RealizeWishTreeActivity.class);
			intent.putExtra("wishTreeBean", mWishTreeBean);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Replaces mTaskList with the server's groups and redraws the list. Parse errors are printed
	 * only, with no toast.
	 */
	private void getWishTreeTaskListByWishTreeId(String wishingTreeId) {
		NetWorkManager.getInstance().getTaskList(mAck.sn, mAck.userId,
				wishingTreeId, new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						try {
							if (data != null) {
								JSONObject jo = new JSONObject(
										new String(data));
								String retCode = jo.getString("retCode");
								String message = jo.getString("message");
								if ("0".equals(retCode)) {
									String result = jo.getString("data");
									List<WishTreeTaskBean> temp = gson
											.fromJson(
													result,
													new TypeToken<List<WishTreeTaskBean>>() {
													}.getType());
									// Every task's voiceUrl, whatever the task type, goes to
									// downMedia before its group is added.
									if (temp != null) {
										mTaskList.clear();
										for(WishTreeTaskBean bean:temp){
											for(TaskBean task:bean.taskList){
												downMedia(task.voiceUrl);
											}
											mTaskList.add(bean);
										}
										// INVISIBLE rather than GONE keeps the header's space when
										// there are no tasks.
										if (mTaskList.size() > 0) {
											listTopLayout
													.setVisibility(View.VISIBLE);
										} else {
											listTopLayout
													.setVisibility(View.INVISIBLE);
										}
										mAdapter.notifyDataSetChanged();
									}

								}else{
									ToastUtils.showLong(context, message);

								}
							}// end data != null
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * On success, tvGiftNum is overwritten with the loaded list's size, replacing the wishCount
	 * that setupView wrote.
	 */
	private void getWishListByWishTreeId(String wishingTreeId) {
		NetWorkManager.getInstance().getWishList(wishingTreeId,
				new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								String retCode = jo.getString("retCode");
								String message = jo.getString("message");
								if ("0".equals(retCode)) {
									String result = jo.getString("data");
									List<WishBean> temp = gson.fromJson(result,
											new TypeToken<List<WishBean>>() {
											}.getType());
									if (temp != null) {
										mWishList.clear();
										mWishList.addAll(temp);
										tvGiftNum.setText(String
												.valueOf(mWishList.size()));
									}
								}else{
									ToastUtils.showLong(context, message);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * 
	 * @param bean
	 *            任务
	 * @param status
	 *            修改后状态 3、未完成 4、完成
	 */
	private void updateTaskStatus(final TaskBean bean, final int status) {
		// On success, the task's status is changed in place and the list is redrawn. The response
		// data is then parsed as the updated tree, which refreshes the header and may navigate
		// away.
		NetWorkManager.getInstance().updateTaskStatus(mAck.sn, bean.id, status,
				new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								String retCode = jo.getString("retCode");
								String message = jo.getString("message");
								if ("0".equals(retCode)) {// 修改成功
									bean.status = status;
									mAdapter.notifyDataSetChanged();									
									String result = jo.getString("data");
									WishTreeBean wishTreeBean = gson.fromJson(result,
											WishTreeBean.class);
									if (wishTreeBean != null) {
										mWishTreeBean = wishTreeBean;
										setupView();
									}
								} else if (!TextUtils.isEmpty(message)) {
									ToastUtils.showLong(context, message);
								} else {
									ToastUtils.showLong(context,
											R.string.update_fail);
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.showLong(context,
										R.string.update_fail);
							}
						} else {
							ToastUtils
									.showLong(context, R.string.update_fail);
						}
					}
				});
	}
	
	/**
	 * Accepts null, which only stops the player without touching any task. Player errors are
	 * printed, and the list is redrawn in every case.
	 */
	private void stopVoice(TaskBean bean) {
		try {
			if (bean != null) {
				bean.voicePlayStatus = false;
			}
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAdapter.notifyDataSetChanged();
	}

	private void playVoice(TaskBean bean) {
		// Clears the previous task's flag, so at most one row shows "stop" after the redraw.
		if (curTaskBean != null && curTaskBean.voicePlayStatus) {
			curTaskBean.voicePlayStatus = false;
		}
		try {
			// reset puts the player back to idle from any state before the new source is set.
			// prepare runs synchronously on the calling thread.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(MediaUitl.getNetworkVoicePath(context,bean.voiceUrl));
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			bean.voicePlayStatus = true;
			curTaskBean = bean;
		} catch (Exception e) {
			e.printStackTrace();
			bean.voicePlayStatus = false;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Starts a download for the given URL; success and failure are only logged, and progress is
	 * ignored.
	 */
	private void downMedia(String path){
		Log.e(TAG, "下载路径：" + path);
		DownladManager.getInstance(this).downloadVideo(path, new DownladManager.VideoCacheManagerDownLoadListener() {
			@Override
			public void onDownLoadSucceed() {
				Log.d(TAG, "下载成功" );
			}
			@Override
			public void onDownLoadFailure() {
				Log.d(TAG, "下载失败" );
			}
			@Override
			public void onDonwLoading(int progress) {

			}
		});
	}

	/**
	 * 判断梦想树是否还可以添加任务：同一棵树一天只能发3个任务
	 * 
	 * @return true可以添加，false不能添加。
	 */
	private boolean checkReleaseTask() {
		// Only the first group is checked. For example, if it is today's group with 3 tasks the
		// method returns false, with 2 tasks it returns true, and an empty list returns true.
		if (!mTaskList.isEmpty()) {
			WishTreeTaskBean bean = mTaskList.get(0);
			String today = format.format(new Date());
			if (today.equals(bean.time)
					&& bean.taskList.size() >= TODAY_TASK_CEILING) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the task list is reloaded; the tree header keeps its earlier values.
		if (resultCode == RESULT_OK && mWishTreeBean != null) {
			getWishTreeTaskListByWishTreeId(mWishTreeBean.id);
		}
	}
	
	@Override
	protected void onDestroy() {
		CommonHelper.closeProgress();
		super.onDestroy();
		// Playback is stopped before the player is released; stopVoice(null) leaves every task
		// flag as it is.
		stopVoice(null);
		mMediaPlayer.release();
	}
	
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.wish_tree);
		findViewById(R.id.left_back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
