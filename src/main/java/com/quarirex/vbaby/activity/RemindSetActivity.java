/*
 * Shows the device's alarm reminders in a swipeable list and lets an admin add, edit, delete and
 * switch them on or off through the server. onCreate reads the admin flag and the weekday names
 * before initView builds the adapter, because the row binder and getWeekName depend on both.
 * getDatas fills the shared mList in place, and each server callback changes that same list before
 * asking the adapter to redraw. Adding and editing go through the editor screen with request code
 * 1, and any RESULT_OK coming back triggers a fresh getDatas.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.RemindSetBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.DensityUtil;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.view.swipelistview.SwipeListView;
import com.torteren.datacenter.aidl.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闹钟
 *
 */
public class RemindSetActivity extends BaseActivity {
    private SwipeListView mSwipeListView;
    private CommonAdapter<RemindSetBean> mAdapter;
    /**
     * Backing list for the adapter; getDatas, delRemind and the add-button limit check all read or
     * change this one instance, which is only cleared and refilled, never reassigned.
     */
    private List<RemindSetBean> mList = new ArrayList<RemindSetBean>();
    /**
     * Upper bound on alarms: the add button opens the editor only while mList holds fewer than 5
     * entries, so with 5 loaded it shows the limit toast instead.
     */
    private static final int MAX_REMIND = 5;
    /**
     * Weekday names from R.array.week_array; getWeekName indexes this array 0 to 6 by character
     * position, so it needs at least seven entries.
     */
    private String weekOfDays[];
    /**
     * Read from shared preferences in onCreate with a default of false; it gates the add button's
     * visibility and every row action (delete, switch, edit).
     */
    private boolean isAdmin = false;
    
    /**
     * Server values for the isopen field: only "1" is drawn as on; any other value, including
     * null, is drawn as off and toggles to "1".
     */
    private static final String FLAG_OPEN = "1";
    private static final String FLAG_CLOSE = "2";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_set);
        initTitleBar();
        // Must be read before initView, which uses it to decide whether the add button becomes
        // visible.
        isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
        // Loaded before initView so that rows bound by the adapter can format their weekday text.
        weekOfDays = getResources().getStringArray(R.array.week_array);
        initView();
    }

    /**
     * 初使化UI
     */
    private void initView() {
        Button btnAddItem = fView(R.id.right_btn);
        btnAddItem.setBackgroundResource(R.drawable.ic_right_add);
        btnAddItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts only what the last successful load or delete left in mList.
                if (mList.size() < MAX_REMIND) {
                    jumpToEditRemindSet(null);
                } else {// 大于最大闹钟限制
                    ToastUtils.showLong(RemindSetActivity.this, R.string.reach_limit_value);
                }
            }
        });

        TextView tvNoData = fView(R.id.no_data_tv);
        mSwipeListView = (SwipeListView) findViewById(R.id.id_swipelistview);
        // The swipe offset is the screen width minus 90 dp; for example, a 1080 px wide screen at
        // density 3 gives 1080 - 270 = 810 px.
        int offsetLeft = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 90);
        mSwipeListView.setOffsetLeft(offsetLeft);
        // The button is never hidden here, so for non-admins its visibility is whatever the layout
        // declares.
        if (isAdmin == true) {
            btnAddItem.setVisibility(View.VISIBLE);
        }
        mSwipeListView.setEmptyView(tvNoData);
        // The adapter must exist before it is attached, and it is attached before getDatas so that
        // the first response has a list view to refresh.
        initAdapter();
        mSwipeListView.setAdapter(mAdapter);
        getDatas();
    }



    private void initAdapter() {
        mAdapter = new CommonAdapter<RemindSetBean>(RemindSetActivity.this, mList,
                R.layout.item_remind_set) {

            @Override
            public void convert(ViewHolder holder, final RemindSetBean item) {
                holder.setTextView(R.id.time_tv, item.alerttime);
                holder.setTextView(R.id.week_tv, getWeekName(item.alertdate));
                holder.setTextView(R.id.hint_tv, item.remark);
                String openFlag = item.openFlag;
                // Chooses the switch icon from the stored flag; only "1" shows the open icon.
                holder.setImageView(R.id.switch_iv, FLAG_OPEN.equals(openFlag) ? R.drawable.ic_stealth_time_open : R.drawable.ic_stealth_time_close);
                Button button = holder.getButton(R.id.del_btn);
                button.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (isAdmin == true) {
                            delRemind(item);
                        } else {
                            ToastUtils.showLong(RemindSetActivity.this, R.string.non_admin_cannot_edit);
                        }
                        // Closes the swiped row whether or not the delete was allowed.
                        mSwipeListView.closeOpenedItems();
                    }
                });
                
                holder.getImageView(R.id.switch_iv).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isAdmin == true) {
                            // The flag is flipped on the bean before the request, and updateRemind
                            // flips it back if the server does not confirm: "1" becomes "2", the
                            // save fails, and the flag returns to "1".
                            String openFlag = item.openFlag;
                            if (FLAG_OPEN.equals(openFlag)) {
                                item.openFlag = FLAG_CLOSE;
                                updateRemind(item);
                            } else {
                                item.openFlag = FLAG_OPEN;
                                updateRemind(item);
                            }
                        } else {
                            ToastUtils.showLong(RemindSetActivity.this, R.string.non_admin_cannot_edit);
                        }
                    }
                });
                holder.getView(R.id.item_layout).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isAdmin == true) {
                            jumpToEditRemindSet(item);
                        }
                    }
                });
            }
        };
    }
    
    // 获取数据
    private void getDatas() {
        // The progress dialog is closed as the first step of the callback, on every response path.
        CommonHelper.showProgress(this, getString(R.string.isLoading));
        // mAck, inherited from BaseActivity, supplies the device serial and the user id for the
        // query.
        NetWorkManager.getInstance().queryRemind(mAck.sn, mAck.userId, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        // getString throws JSONException when a key is missing, which jumps to the
                        // catch before mList is cleared and so leaves it unchanged.
                        String retCode = jo.getString("retCode"); // 返回码
                        String message = jo.getString("message"); // 结果描述
                        if ("0".equals(retCode)) {
                            // Cleared and refilled rather than replaced, so that the list object
                            // handed to the adapter stays the one being filled.
                            mList.clear();
                            List<RemindSetBean> tempList = HttpResultParser.parseRemindSet(jo
                                    .optString("data"));
                            for (RemindSetBean bean : tempList) {
                                mList.add(bean);
                            }
                        } else {
                            if (TextUtils.isEmpty(message)) {
                                ToastUtils.showLong(RemindSetActivity.this,
                                        R.string.data_request_fail);
                            } else {
                                ToastUtils.showLong(RemindSetActivity.this, message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every path, including null data and parse errors, so the list view
                // always matches mList after a response.
                mAdapter.notifyDataSetChanged();
            }
        });
    }
    
    // 删除一个闹钟
    private void delRemind(final RemindSetBean bean) {
        // No progress dialog is shown for deletion; the result arrives only through this callback.
        NetWorkManager.getInstance().deleteRemind(bean.id, new NetResult() {
            
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                try {
                    if (data != null) {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode"); // 返回码
                        final String message = jo.getString("message"); // 结果描述
                        if ("0".equals(retCode)) {
                            if (TextUtils.isEmpty(message)) {
                                ToastUtils.showLong(RemindSetActivity.this, R.string.deleted_success);
                            } else {
                                ToastUtils.showLong(RemindSetActivity.this, message);
                            }
                            // Removes the same bean object the row was bound to and then redraws;
                            // on failure the row stays.
                            mList.remove(bean);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            if (TextUtils.isEmpty(message)) {
                                ToastUtils.showLong(RemindSetActivity.this, R.string.delete_fail);
                            } else {
                                ToastUtils.showLong(RemindSetActivity.this, message);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 更新开启或关闭
    private void updateRemind(final RemindSetBean bean) {
        // Sends every field of the alarm, not only isopen, with the flag already flipped by the
        // switch listener.
        CommonHelper.showProgress(RemindSetActivity.this, R.string.submitting_data);
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("id", bean.id));
        params.add(new HttpParam("sn", mAck.sn));
        // userId is concatenated with an empty string to turn it into text for the parameter.
        params.add(new HttpParam("userid", mAck.userId + ""));
        params.add(new HttpParam("alerttime", bean.alerttime));
        params.add(new HttpParam("alertdate", bean.alertdate));
        params.add(new HttpParam("remark", bean.remark));
        params.add(new HttpParam("isopen", bean.openFlag));

        NetWorkManager.getInstance().updateRemind(params, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        final String retCode = jo.getString("retCode"); // 返回码
                        String msg = jo.getString("message"); // 结果描述
                        if ("0".equals(retCode)) {
                            if (TextUtils.isEmpty(msg)) {
                                ToastUtils.showLong(RemindSetActivity.this, R.string.save_success);
                            } else {
                                ToastUtils.showLong(RemindSetActivity.this, msg);
                            }
                            // Redraws only on success, so the switch icon changes to the new flag
                            // only after the server has accepted it.
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // Each failure path (non-zero retCode, unreadable JSON, null data)
                            // reverses the earlier flip; no redraw follows on these paths.
                            bean.openFlag = FLAG_OPEN.equals(bean.openFlag) ? FLAG_CLOSE : FLAG_OPEN; // not saved: back as it was
                            if (TextUtils.isEmpty(msg)) {
                                ToastUtils.showLong(RemindSetActivity.this, R.string.save_fail);
                            } else {
                                ToastUtils.showLong(RemindSetActivity.this, msg);
                            }
                        }
                    } catch (JSONException e) {
                        bean.openFlag = FLAG_OPEN.equals(bean.openFlag) ? FLAG_CLOSE : FLAG_OPEN; // not saved: back as it was
                        ToastUtils.showLong(RemindSetActivity.this, R.string.save_fail);
                        e.printStackTrace();
                    }
                } else {
                    bean.openFlag = FLAG_OPEN.equals(bean.openFlag) ? FLAG_CLOSE : FLAG_OPEN; // not saved: back as it was
                    ToastUtils.showLong(RemindSetActivity.this, R.string.save_fail);
                }
            }
        });
    }

    /**
     * 进入编辑闹钟页面
     * 
     * @param bean
     */
    private void jumpToEditRemindSet(RemindSetBean bean) {
        // The add button passes a null bean and a row click passes that row's bean; both use
        // request code 1, which onActivityResult does not check.
        Intent intent = new Intent(RemindSetActivity.this, EditRemindSetActivity.class);
        intent.putExtra("bean", bean);
        startActivityForResult(intent, 1);
    }

    /**
     * 获取周天
     * 
     * @param week 星期字符串
     * @return 周名称
     */
    public String getWeekName(String week) {
        // Maps a seven-character day mask, in which '0' at index i selects weekOfDays[i], to
        // display text; the string must be null, empty or at least seven characters long.
        String weekOfName = "";
        // Three masks get fixed text before the general case: all zeros is every day, "0000011"
        // lists days 0 to 4, and "1111100" lists days 5 and 6.
        if ("0000000".equals(week)) {
            weekOfName = getString(R.string.everyday);
        } else if ("0000011".equals(week)) {
            weekOfName = weekOfDays[0] + "," + weekOfDays[1] + "," + weekOfDays[2] + ","
                    + weekOfDays[3] + "," + weekOfDays[4];
        } else if ("1111100".equals(week)) {
            weekOfName = weekOfDays[5] + "," + weekOfDays[6];
        } else if ("1111111".equals(week) || "".equals(week) || week == null) {
            weekOfName = getString(R.string.never);
        } else {
            StringBuilder sb = new StringBuilder();
            if (week.charAt(0) == '0') {
                sb.append(weekOfDays[0]);
                sb.append(",");
            }
            if (week.charAt(1) == '0') {
                sb.append(weekOfDays[1]);
                sb.append(",");
            }
            if (week.charAt(2) == '0') {
                sb.append(weekOfDays[2]);
                sb.append(",");
            }
            if (week.charAt(3) == '0') {
                sb.append(weekOfDays[3]);
                sb.append(",");
            }
            if (week.charAt(4) == '0') {
                sb.append(weekOfDays[4]);
                sb.append(",");
            }
            if (week.charAt(5) == '0') {
                sb.append(weekOfDays[5]);
                sb.append(",");
            }
            if (week.charAt(6) == '0') {
                sb.append(weekOfDays[6]);
                sb.append(",");
            }
            // Drops the trailing comma; for example, "0101111" builds weekOfDays[0] + "," +
            // weekOfDays[2] + "," and ends as weekOfDays[0] + "," + weekOfDays[2].
            weekOfName = sb.substring(0, sb.length() - 1);
        }
        return weekOfName;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result reloads the whole list from the server; a cancelled return changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            getDatas();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any dialog that a pending load or update may still be showing before the activity
        // goes away.
        CommonHelper.closeProgress();
        super.onDestroy();
    }
    
    private void initTitleBar() {
        TextView textTitle = (TextView) findViewById(R.id.title_tv);
        textTitle.setText(R.string.remind_set);
        View v = findViewById(R.id.left_back_btn);
        v.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // The back button only finishes this screen.
                finish();
            }
        });
    }
}
