/*
 * Lists the device's call log in a swipe list and lets each row be removed. Records are fetched
 * once in onCreate and copied into mList, which the adapter reads and deleteItem also changes.
 * Each row shows name, phone, time, address, a direction icon and a duration formatted by
 * getTimeString.
 */
package com.quarirex.vbaby.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.CallRecordsBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.DensityUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.view.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * TODO:通话记录界面
 * 
 */
public class CallRecordsActivity extends BaseActivity {
	private SwipeListView mSwipeListView;
	private CommonAdapter<CallRecordsBean> mAdapter;
	private List<CallRecordsBean> mList = new ArrayList<CallRecordsBean>();
	private static final int CALL_IN = 1;
	private static final int CALL_OUT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callrecords);
		initTitleBar();
		initView();
		initData();
	}

	private void initView() {
		mSwipeListView = (SwipeListView) findViewById(R.id.id_swipelistview);
		// The offset is the screen width minus 90dp converted to pixels. For example, if dip2px
		// returns 180 on a 720-pixel-wide screen, the offset is 540.
		int px = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 90.0F);
		mSwipeListView.setOffsetLeft(px);
		TextView tvNodata = (TextView) findViewById(R.id.id_nodata);
		// The list shows the no-data text whenever the adapter is empty, including before the
		// query returns.
		mSwipeListView.setEmptyView(tvNodata);
		initAdapter();
		mSwipeListView.setAdapter(mAdapter);
	}

	private void initAdapter() {
		mAdapter = new CommonAdapter<CallRecordsBean>(this, mList, R.layout.item_callrecord) {
			@Override
			public void convert(ViewHolder holder, final CallRecordsBean item) {
				holder.setTextView(R.id.tv_name, item.name);
				holder.setTextView(R.id.tv_phone, item.phone);
				holder.setTextView(R.id.tv_date, item.createTime);
				// 时间秒的长度

				String time = getTimeString(item.callTime);
				holder.setTextView(R.id.tv_duration, time);
				// Status 1 picks the incoming icon; every other value, 2 included, picks the
				// outgoing one.
				holder.setImageView(R.id.iv_call_status, item.status == CALL_IN ? R.drawable.ic_call_in
						: R.drawable.ic_call_out);
				holder.setTextView(R.id.tv_address, item.address);
				holder.getView(R.id.item_unbind).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removal happens in mList only; closeOpenedItems then resets any row left
						// swiped open.
						deleteItem(item);
						mSwipeListView.closeOpenedItems();
					}
				});
			}
		};
	}

	/**
	 * Hours and minutes are left out when zero; seconds are always shown. For example, 3725 gives
	 * 1h 2min 5s, 45 gives 45s, 3600 gives 1h 0s and 7200 gives 2h 0s.
	 */
	protected String getTimeString(int second) {
		int h = 0;
		int m = 0;
		int s = 0;

		// temp is the remainder past whole hours, and the nested checks split it into minutes and
		// seconds. For example, 3659 gives h 1 and temp 59; since 59 is below 60, it becomes s 59
		// with no minutes.
		int temp = second % 3600;
		if (second >= 3600) {
			h = second / 3600;
			if (temp != 0) {
				if (temp >= 60) {
					m = temp / 60;
					if (temp % 60 != 0) {
						s = temp % 60;
					}
				} else {
					s = temp;
				}
			}
		} else {
			// Below an hour, minutes and seconds come straight from second. So 60 gives 1 minute
			// and 0 seconds, and 0 gives only 0 seconds.
			m = second / 60;
			if (second % 60 != 0) {
				s = second % 60;
			}
		}
		String result = "";
		if (h != 0) {
			result += h + getString(R.string.hour);
		}
		if (m != 0) {
			result += m + getString(R.string.minute);
		}
		result += s + getString(R.string.second);

		return result;
	}

	private void initData() {
		NetWorkManager.getInstance().queryCallLog(mAck.sn, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (null != data) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						if ("0".equals(retCode)) {
							List<CallRecordsBean> tempList = HttpResultParser.queryCallLog(jo.getString("data"));
							// A null or empty parse result keeps the rows already shown; only a
							// non-empty result replaces them.
							if (tempList != null && tempList.size() > 0) {
								mList.clear();
								for (CallRecordsBean item : tempList) {
									mList.add(item);
								}
							}
						} else {
							ToastUtils.showShort(CallRecordsActivity.this, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs only when data is not null, whether the request succeeded, returned a
					// failing retCode or failed to parse.
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void deleteItem(CallRecordsBean bean) {
		// Removes the first record equal to bean from the list the adapter reads; nothing is sent
		// to the server.
		mList.remove(bean);
		mAdapter.notifyDataSetChanged();
	}

	private void initTitleBar() {
		TextView tvTitle = fView(R.id.title_tv);
		tvTitle.setText(R.string.call_record);

		fView(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
