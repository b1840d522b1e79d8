/*
 * Shows the user's wish-tree history as a list whose rows each hold a finish time and a button
 * that plays or stops that wish's voice clip. onCreate wires up the list and one shared
 * MediaPlayer, then getWishTree fetches the entries, fills mList and starts caching each clip
 * through downMedia. Row clicks call playVoice or stopVoice. These flip the bean's voicePlayStatus
 * flag and redraw the list, so the icon follows the player's state. mCurBean tracks which bean
 * last started playing, so the flag can be cleared when another clip starts or playback completes.
 */
package com.quarirex.vbaby.activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.WishTreeBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 许愿树
 */
public class WishTreeHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private Context context = this;
    private Gson gson = new Gson();
    /**
     * Backing list handed to the adapter by reference; it is only changed in place (clear/add), so
     * notifyDataSetChanged is enough for the list to pick up new data.
     */
    private List<WishTreeBean> mList = new ArrayList<WishTreeBean>();
    private CommonAdapter<WishTreeBean> mAdapter;
    /**
     * One player serves every row, so starting a clip always replaces whatever was playing before.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Last bean that started successfully; playVoice and the completion callback use it to reset
     * its play flag. stopVoice never clears it.
     */
    private WishTreeBean mCurBean = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_tree_history);
        initTitleBar();
        listView = fView(R.id.listview);
        TextView tvEmpty = fView(R.id.empty_tv);
        listView.setEmptyView(tvEmpty);
        listView.setOnItemClickListener(this);

        //初始化播放的工具
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // When a clip ends on its own, the current bean's flag is reset so its row switches back
        // to the play icon.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopVoice(mCurBean);
            }
        });

        // Must run before setAdapter; otherwise mAdapter is still null when handed to the
        // ListView.
        initAdapter();
        listView.setAdapter(mAdapter);

        //获取数据
        getWishTree();

    }


    private void initAdapter() {
        mAdapter = new CommonAdapter<WishTreeBean>(this,mList, R.layout.item_wish_tree) {
            @Override
            public void convert(ViewHolder holder, final WishTreeBean item) {
                holder.setTextView(R.id.mature_time_tv, getString(R.string.mature_time, item.finishTime));
                holder.setImageView(R.id.wish_tree_iv, R.drawable.ic_big_tree);
                //播放状态
                if (item.voicePlayStatus) {
                    holder.setImageView(R.id.play_status_iv, R.drawable.sound_stop_n);
                } else {
                    holder.setImageView(R.id.play_status_iv, R.drawable.sound_play_n);
                }

                // The listener is rebound on every bind, so it always acts on the bean currently
                // shown in this recycled row.
                holder.getImageView(R.id.play_status_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.voicePlayStatus) {
                            stopVoice(item);
                        } else {
                            playVoice(item);
                        }
                    }
                });
            }

        };
    }


    //获取树
    private void getWishTree() {
        // The request arguments come from mAck and a fixed value of 2; the reply arrives as raw
        // bytes and is read as a JSON object with retCode, message and data.
        NetWorkManager.getInstance().getWishTree(mAck.sn, mAck.userId, 2, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {

                try {
                    if (data != null) {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message = jo.getString("message");
                        // Only retCode "0" counts as success; any other code shows the server's
                        // message as a toast and leaves the list untouched.
                        if ("0".equals(retCode)) {
                            List<WishTreeBean> temp = gson.fromJson(jo.getString("data"), new TypeToken<List<WishTreeBean>>() {
                            }.getType());
                            // An empty or null data array keeps the previously shown entries
                            // rather than clearing them.
                            if (temp != null && temp.size() > 0) {
                                mList.clear();
                                for (WishTreeBean bean : temp) {
                                    // Each clip is queued for download as it is added, so a later
                                    // play can read it from the local path MediaUitl resolves for
                                    // the same URL.
                                    downMedia(bean.voiceUrl);
                                    mList.add(bean);
                                }
                            }
                            mAdapter.notifyDataSetChanged();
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

    //播放语音
    private void playVoice(WishTreeBean bean) {
        // Clear the previous bean's flag first, so at most one row shows the stop icon at a time.
        if (mCurBean != null && mCurBean.voicePlayStatus) {
            mCurBean.voicePlayStatus = false;
        }

        try {
            // reset returns the player to its idle state, which setDataSource needs, whether it
            // was playing, stopped or completed.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(MediaUitl.getNetworkVoicePath(context, bean.voiceUrl));
            // prepare is synchronous, so start only runs once the source is ready; any failure in
            // this chain jumps to the catch and leaves the bean marked as not playing.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            bean.voicePlayStatus = true;
            mCurBean = bean;
        }catch(Exception e) {
            e.printStackTrace();
            bean.voicePlayStatus = false;
        }
        // Redraw after both success and failure so the icons match the flags just set.
        mAdapter.notifyDataSetChanged();
    }

    //停止播放
    private void stopVoice(WishTreeBean bean) {
        // A null bean is accepted (used by onDestroy) and then only the player is stopped.
        try {
            if (bean != null) {
                bean.voicePlayStatus = false;
            }
            // stop is only called while playing, so it is skipped when the clip already finished
            // or never started.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only logs the outcome; the rows do not react to download progress or failure.
     */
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
            public void onDonwLoading(int count) {

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop playback before release so the player is not freed while still playing.
        stopVoice(null);
        mMediaPlayer.release();
    }

    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.title_tv);
        title.setText(R.string.wish_tree_history);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
