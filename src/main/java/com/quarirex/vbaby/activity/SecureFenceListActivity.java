/*
 * Lists the child's safety fences for the bound device, always offering a Home and a School entry,
 * and opens the fence editor to add or change one. initFence first shows two placeholder fences
 * with id -1, then replaces them with the server's list and re-adds whichever of Home or School
 * the server lacked, matching by description text. The inner adapter reads fenceList directly, and
 * both the delete callback and initFence change that list before calling notifyDataSetChanged. Any
 * RESULT_OK from the editor reruns initFence.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.FenceAck;
import com.quarirex.vbaby.entity.FenceBaseInfo;
import com.quarirex.vbaby.entity.FenceInfo;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.DensityUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.view.swipelistview.SwipeListView;
import com.torteren.datacenter.entity.UserLoginACK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 孩子安全栅栏设置
 * 
 */
public class SecureFenceListActivity extends BaseActivity {
    /**
     * Intent extra key under which a FenceBaseInfo is handed to AddFenceActivity, for both new and
     * existing fences.
     */
    public static final String BASE_CHAGE_INFO = "base_change_info";
    /**
     * Marks a fence that exists only locally: placeholders and new fences carry it, and the delete
     * button does nothing for it.
     */
    protected static final int DEFAULT_FENCEID = -1;
    /**
     * Radius given to new fences and placeholders; each row shows the radius through a format
     * string.
     */
    protected static final int DEFAULT_RADIUS = 300;
    /**
     * Reminder type given to new fences and placeholders.
     */
    protected static final int DEFAULT_MINDTYPE = 0;
    private SucureFenceAdapter mAdapter;
    /**
     * Shared by the adapter, initFence and the delete callback; it is cleared and refilled in
     * place, never reassigned.
     */
    private List<FenceInfo> fenceList = new ArrayList<FenceInfo>();
    private SwipeListView mSwipeListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_fence_list);
        initTitleBar();
        Button btnRight = fView(R.id.right_btn);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setBackgroundResource(R.drawable.ic_right_add);
        btnRight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SecureFenceListActivity.this, AddFenceActivity.class);
                // A fresh info with the default id, radius and type, so the editor receives a
                // fence that is not yet on the server.
                FenceBaseInfo info = new FenceBaseInfo();
                info.fenceId = DEFAULT_FENCEID;
                info.radius = DEFAULT_RADIUS;
                info.mindType = DEFAULT_MINDTYPE;
                intent.putExtra(BASE_CHAGE_INFO, info);
                startActivityForResult(intent, 1);
            }
        });
        mSwipeListView = fView(R.id.id_swipelistview);
        // The swipe offset is the screen width minus 90 dp; for example, a 720 px screen at
        // density 2 gives 720 - 180 = 540 px.
        int offsetLeft = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 90);
        mSwipeListView.setOffsetLeft(offsetLeft);
        mAdapter = new SucureFenceAdapter();
        mSwipeListView.setAdapter(mAdapter);
        initFence();
    }

    private void initFence() {
        // Without a device serial nothing is requested, and the list keeps whatever it held (empty
        // on first launch).
        if (TextUtils.isEmpty(mAck.sn)) {
            ToastUtils.showLong(this, R.string.unbind_device);
        } else {
            if (fenceList.size() > 0) {
                fenceList.clear();
            }
            // The two placeholders are shown straight away, so Home and School appear before, or
            // even without, a server answer.
            FenceInfo fenceInfoHome = new FenceInfo();
            fenceInfoHome.baseInfo.desc = getString(R.string.home);
            fenceInfoHome.baseInfo.radius = DEFAULT_RADIUS;
            fenceInfoHome.baseInfo.fenceId = DEFAULT_FENCEID;
            fenceInfoHome.baseInfo.mindType = DEFAULT_MINDTYPE;
            FenceInfo fenceInfoSchool = new FenceInfo();
            fenceInfoSchool.baseInfo.desc = getString(R.string.school);
            fenceInfoSchool.baseInfo.radius = DEFAULT_RADIUS;
            fenceInfoSchool.baseInfo.fenceId = DEFAULT_FENCEID;
            fenceInfoSchool.baseInfo.mindType = DEFAULT_MINDTYPE;
            fenceList.add(fenceInfoHome);
            fenceList.add(fenceInfoSchool);
            mAdapter.notifyDataSetChanged();
            NetWorkManager.getInstance().searchFence(mAck.sn, new NetResult() {

                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    if (data != null) {
                        FenceAck ack = HttpResultParser.paserSearchFence(new String(data));
                        // On a non-zero retCode, on a null or empty data list, or when the bytes
                        // are null, the placeholders stay as they are.
                        if (ack.retCode == 0) {
                            List<FenceInfo> list = ack.data;
                            if (list != null) {
                                // Only a non-empty server list replaces the placeholders.
                                if (list.size() > 0) {
                                    fenceList.clear();
                                    boolean hasHomeFence = false;
                                    boolean hasSchoolFence = false;
                                    for (FenceInfo info : list) {
                                        // Builds the map coordinate from the stored latitude and
                                        // longitude, with latitude first.
                                        info.ll = new LatLng(info.baseInfo.lat, info.baseInfo.lon);
                                        // Matches by the localized description text; if the server
                                        // returns only a fence described with the Home string, the
                                        // list ends as that fence followed by the School
                                        // placeholder.
                                        if(getString(R.string.home).equals(info.baseInfo.desc)){
                                            hasHomeFence = true;
                                        }
                                        if(getString(R.string.school).equals(info.baseInfo.desc)){
                                            hasSchoolFence = true;
                                        }
                                        fenceList.add(info);
                                    }
                                    // Any missing standard entry is appended after the server's
                                    // fences and keeps its id of -1.
                                    if(!hasHomeFence){
                                        fenceList.add(fenceInfoHome);
                                    }
                                    if(!hasSchoolFence){
                                        fenceList.add(fenceInfoSchool);
                                    }
                                }
                            }
                        }
                    }
                    // Redraws on every path, including failures, so the placeholders shown earlier
                    // stay visible.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    class SucureFenceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fenceList.size();
        }

        @Override
        public Object getItem(int position) {
            return fenceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads or deletions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout is inflated once, and its views are cached in a holder stored in the
            // tag for later reuse.
            MyViewHolder holder = null;
            final FenceInfo bean = fenceList.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(SecureFenceListActivity.this).inflate(
                        R.layout.item_securefencelist, null);
                holder = new MyViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }
            // The listeners below are set on each bind because a recycled row may now show a
            // different fence.
            holder.tv_name.setText(bean.baseInfo.desc);
            holder.tv_radius.setText(getString(R.string.item_sucurefencelist_raduis, bean.baseInfo.radius));
            
            String address = bean.baseInfo.baidu_address;

            holder.tv_addr.setText(address);
            holder.btn_del.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Placeholders (id -1) are never sent for deletion, and the open swipe closes
                    // either way.
                    if (mAck != null && bean.baseInfo != null && bean.baseInfo.fenceId != DEFAULT_FENCEID) {
                        delSucureFence(mAck, bean);
                    }
                    mSwipeListView.closeOpenedItems();
                }
            });

            holder.ll_id_front.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the fence's own base info, so an existing fence opens with its id,
                    // radius and type, and a placeholder opens with id -1.
                    FenceBaseInfo info = bean.baseInfo;
                    Intent intent = new Intent(SecureFenceListActivity.this, AddFenceActivity.class);
                    intent.putExtra(BASE_CHAGE_INFO, info);
                    startActivityForResult(intent, 1);
                }
            });
            return convertView;
        }

        class MyViewHolder {
            TextView tv_name;
            TextView tv_radius;
            TextView tv_addr;
            Button btn_del;
            View ll_id_front;

            public MyViewHolder(View view) {
                tv_name = (TextView) view.findViewById(R.id.tv_item_sucurelist_name);
                tv_radius = (TextView) view.findViewById(R.id.tv_item_sucurelist_arearadius);
                tv_addr = (TextView) view.findViewById(R.id.tv_item_sucurelist_address);
                btn_del = (Button) view.findViewById(R.id.item_unbind);
                ll_id_front = view.findViewById(R.id.fornt_content_layout);
            }

        }

    }

    // 删除安全区域
    private void delSucureFence(UserLoginACK ack, final FenceInfo bean) {
        // Deletion needs the user id, the fence id and the device serial; the dialog is closed as
        // the first step of the callback.
        CommonHelper.showProgress(SecureFenceListActivity.this, getString(R.string.fs_deling_area));
        NetWorkManager.getInstance().deleteFence(ack.userId, bean.baseInfo.fenceId, ack.sn,
                new NetResult() {

                    @Override
                    public void onResult(int callingId, int reNet, byte[] data) {
                        CommonHelper.closeProgress();
                        if (data != null) {
                            try {
                                JSONObject jo = new JSONObject(new String(data));
                                if (jo != null) {
                                    String retCode = jo.getString("retCode");
                                    if ("0".equals(retCode)) {
                                        ToastUtils.showLong(SecureFenceListActivity.this,
                                                R.string.deleted_success);
                                        // Only a fence the server confirmed is dropped; if it was
                                        // Home or School, its placeholder does not return until
                                        // initFence runs again.
                                        fenceList.remove(bean);
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        ToastUtils.showLong(SecureFenceListActivity.this,
                                                R.string.fs_del_area_fail);
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed reply or a missing retCode gets the same failure
                                // toast as a non-zero code or null data.
                                e.printStackTrace();
                                ToastUtils.showLong(SecureFenceListActivity.this,
                                        R.string.fs_del_area_fail);
                            }
                        } else {
                            ToastUtils.showLong(SecureFenceListActivity.this,
                                    R.string.fs_del_area_fail);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads from scratch, which also rebuilds the placeholders.
        if (resultCode == Activity.RESULT_OK) {
            initFence();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog that a pending delete may still be showing before the activity is
        // destroyed.
        CommonHelper.closeProgress();
        super.onDestroy();
    }
    
    private void initTitleBar() {
        TextView textTitle = (TextView) findViewById(R.id.title_tv);
        textTitle.setText(R.string.secure_area);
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
