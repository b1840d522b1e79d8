/*
 * Shows the wishes of one wish tree, passed in through the intent, as a list where each wish has
 * its own voice playback and a button that marks the wish fulfilled. When the tree's finished task
 * count equals its task count, shaking the device picks a random wish and opens a dialog for it.
 * initData fetches the list from the network and hands each voice file to a download cache. One
 * shared MediaPlayer plays a voice at a time, and mCurBean together with each bean's
 * voicePlayStatus flag drives the play and stop icons. Fulfilling a wish sends status "2" to the
 * server; on success the screen offers to create a new tree and finishes once that dialog is
 * dismissed.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.WishBean;
import com.quarirex.vbaby.entity.WishTreeBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * 实现心愿树
 */
public class RealizeWishTreeActivity extends BaseActivity {


    private Context context = this;
    private TextView tvWaterNum, tvGiftNum;
    private ListView listView;
    private WishTreeBean mWishTreeBean;
    private MediaPlayer mMediaPlayer;
    /**
     * The bean most recently started by playVoice. playListVoice reads it to clear the old row's
     * flag, and the completion listener reads it to reset the finished row.
     */
    private WishBean mCurBean = null;
    private CommonAdapter<WishBean> mAdapter;
    private Gson gson = new Gson();
    private List<WishBean> mList = new ArrayList<>();
    /**
     * The message code that the accelerometer listener posts to mHandler.
     */
    private static final int SENSOR_SHAKE = 10;
    private SensorManager mSensorManager;
    private Vibrator mVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realize_wish_tree);
        initTitleBar();
        // This may be null. In that case initData does nothing and onResume never registers the
        // shake listener.
        mWishTreeBean = (WishTreeBean) getIntent().getSerializableExtra("wishTreeBean");
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // When playback ends naturally, the current bean's flag is cleared so its row flips back
        // to the play icon.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopVoice(mCurBean);
            }
        });
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        tvWaterNum = fView(R.id.water_num_tv);
        tvGiftNum = fView(R.id.gift_num_tv);
        TextView tvEmpty = fView(R.id.empty_tv);
        listView = fView(R.id.listview);
        // The empty view stays visible while mList is empty. That includes the time before the
        // fetch returns and the case where the server sends no wishes.
        listView.setEmptyView(tvEmpty);
        initAdapter();
        listView.setAdapter(mAdapter);
        initData();
    }

    private void initAdapter() {
        // The row icon is derived only from item.voicePlayStatus, so every flag change needs
        // notifyDataSetChanged before it shows. Tapping the icon toggles between stopVoice and
        // playListVoice.
        mAdapter = new CommonAdapter<WishBean>(context, mList, R.layout.item_realize_wish) {
            @Override
            public void convert(ViewHolder holder, final WishBean item) {
                holder.setTextView(R.id.create_time_tv, item.createTime);
                if (item.voicePlayStatus) {
                    holder.setImageView(R.id.play_iv, R.drawable.sound_stop_n);
                } else {
                    holder.setImageView(R.id.play_iv, R.drawable.sound_play_n);
                }
                holder.getImageView(R.id.play_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.voicePlayStatus) {
                            stopVoice(item);
                        } else {
                            playListVoice(item);
                        }
                    }
                });
                holder.getButton(R.id.realize_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        realizeWish(item);
                    }
                });
            }
        };
    }

    /**
     * Only the previous bean's flag is cleared here. Its audio is cut off because playVoice resets
     * the shared player. The list is then refreshed so both the old row and the new row redraw.
     */
    private void playListVoice(WishBean bean) {
        if (mCurBean != null && mCurBean.voicePlayStatus)
            mCurBean.voicePlayStatus = false;
        playVoice(bean);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A null bean is accepted, as onDestroy passes. The player is stopped only while it is
     * playing, and any exception from stop is caught and logged.
     */
    private void stopVoice(WishBean bean) {
        if (bean != null)
            bean.voicePlayStatus = false;
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    private void playVoice(WishBean bean) {
        try {
            // reset lets the player take a new data source from any prior state, such as stopped
            // or completed. prepare is synchronous, so it blocks this thread until the file at the
            // resolved path is ready. If any step throws, the bean's flag stays false and mCurBean
            // keeps its previous value.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(MediaUitl.getNetworkVoicePath(context, bean.voiceUrl));
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            bean.voicePlayStatus = true;
            mCurBean = bean;
        } catch (Exception e) {
            e.printStackTrace();
            bean.voicePlayStatus = false;
        }
    }

    private void initData() {
        if (mWishTreeBean != null) {
            // For example, finishTaskNumber 3 and taskNumber 5 display as "3/5".
            tvWaterNum.setText(mWishTreeBean.finishTaskNumber + "/" + mWishTreeBean.taskNumber);
            tvGiftNum.setText(String.valueOf(mWishTreeBean.wishCount));
            getWishList();
        }
    }

    private void getWishList() {
        // The response JSON carries retCode, message and data, and retCode "0" means success. A
        // null or empty list leaves the current mList untouched. A non-zero code shows the server
        // message. Null data and parse errors are only logged or ignored.
        NetWorkManager.getInstance().getWishList(mWishTreeBean.id, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                try {
                    if (data != null) {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message = jo.getString("message");
                        if ("0".equals(retCode)) {
                            List<WishBean> temp = gson.fromJson(
                                    jo.getString("data"), new TypeToken<List<WishBean>>() {
                                    }.getType());
                            if (temp != null && temp.size() > 0) {
                                mList.clear();
                                for (WishBean bean : temp) {
                                    // A download is started for each wish's voice. Its listener
                                    // only logs the outcome.
                                    downMedia(bean.voiceUrl);
                                    mList.add(bean);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.showLong(context, message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void downMedia(String path) {
        Log.e(TAG, "下载路径：" + path);
        DownladManager.getInstance(this).downloadVideo(path, new DownladManager.VideoCacheManagerDownLoadListener() {

            @Override
            public void onDownLoadSucceed() {

                Log.d(TAG, "下载成功");
            }

            @Override
            public void onDownLoadFailure() {

                Log.d(TAG, "下载失败");
            }

            @Override
            public void onDonwLoading(int pro) {

            }
        });
    }

    /**
     * While this is true, shake events are ignored. showWishDialog sets it, the wish dialog's
     * dismiss listener clears it, and a successful realizeWish sets it again so the follow-up
     * dialog is not interrupted.
     */
    private boolean dialogIsShow = false;
    /**
     * The default constructor binds the Handler to the main looper. Shake handling and the dialog
     * therefore run on the UI thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SENSOR_SHAKE:
                    if (mList.size() > 0) {
                        ToastUtils.showShort(context, "摇一摇");
                        // nextInt(size) gives an index from 0 to size minus 1. With 4 wishes, for
                        // example, it picks from 0 to 3.
                        int position = new Random().nextInt(mList.size());
                        ToastUtils.showLong(context, "position" + position);
                        showWishDialog(mList.get(position));
                    } else {
                        ToastUtils.showLong(context, R.string.dont_have_wish);
                    }
                    break;
            }

        }
    };

    /**
     * The play button calls playVoice without refreshing the adapter. OK stops the voice, submits
     * the wish and dismisses the dialog. Cancel only stops and dismisses. Any dismissal clears
     * dialogIsShow.
     */
    private void showWishDialog(final WishBean bean) {
        dialogIsShow = true;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_wish, null);
        final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).
                setView(view).create();
        view.findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVoice(bean);
            }
        });
        view.findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVoice(bean);
                realizeWish(bean);
                builder.dismiss();
            }
        });
        view.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVoice(bean);
                builder.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                dialogIsShow = false;
            }
        });
        builder.show();
    }

    /**
     * Status "2" is sent for the wish's id. The progress dialog closes before the response is
     * examined. If data is null, nothing else happens.
     */
    private void realizeWish(WishBean bean) {
        CommonHelper.showProgress(this, R.string.submitting_data);
        NetWorkManager.getInstance().updateWishStatus(bean.id, "2", new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {

                CommonHelper.closeProgress();
                if (data != null) {
                    try {

                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message = jo.getString("message");
                        if ("0".equals(retCode)) {
                            // dialogIsShow is set again here because the wish dialog's dismiss
                            // listener has already cleared it. Without this, shakes could stack
                            // another dialog on top of the create-tree prompt.
                            dialogIsShow = true;
                            showCreateWishTree();
                        } else {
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
     * Dismissing this dialog finishes the activity no matter which button was pressed. After OK,
     * CreateWishTreeActivity is started first.
     */
    private void showCreateWishTree() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.reCreate_wish_tree);
        final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).
                setView(view).create();
        view.findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, CreateWishTreeActivity.class));
                builder.dismiss();
            }
        });
        view.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only when all tasks are finished, for example 5 of 5. Pairing
        // registration here with unregistration in onPause stops sensor delivery while the screen
        // is not in front.
        if(mWishTreeBean!=null&&mSensorManager!=null && mWishTreeBean.finishTaskNumber==mWishTreeBean.taskNumber) //可以实现心愿的时候 才传感器
            mSensorManager.registerListener(sensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSensorManager != null)
            mSensorManager.unregisterListener(sensorEventListener);
    }

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {  //values[0]:X轴，values[1]：Y轴，values[2]：Z轴 监听加速度
            float[] values = event.values;
            float x = values[0]; // x轴方向的重力加速度
            float y = values[1]; // y轴方向的重力加速度
            float z = values[2]; // z轴方向的重力加速度

            Log.i(TAG, "x轴方向的重力加速度" + x + "；y轴方向的重力加速度" + y + "；z轴方向的重力加速度" + z);
            // 摇晃阈值
            int medumValue = 19;
            if ((Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue)
                    && !dialogIsShow) {
                mVibrator.vibrate(200); // 震动效果
                mHandler.sendEmptyMessage(SENSOR_SHAKE);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

    @Override
    protected void onDestroy() {
        // The progress dialog is closed and playback is stopped before the player is released.
        // After release, the player cannot be used again.
        CommonHelper.closeProgress();
        super.onDestroy();
        stopVoice(null);
        mMediaPlayer.release();
    }

    /**
     * Sets the screen title and makes the back button finish the activity.
     */
    private void initTitleBar() {
        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        tvTitle.setText(R.string.realize_device_wish);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
