/*
 * Shows the watch's contact lists in three expandable groups (family numbers, white list, friend
 * list), loads them from the server when the screen opens and, for admins, sends all three back on
 * save. initData builds the groups and one empty child list per group, then fills the child lists
 * in a query callback. The adapter shares those same list objects, so refreshing it is enough to
 * redraw. updateAddressBook reads the child lists at index 0, 1 and 2 through getListJson, which
 * relies on that group order. Only admins see the save button, and isAdmin is also handed to the
 * adapter.
 */
package com.quarirex.vbaby.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.AddressBookExpandAdapter;
import com.quarirex.vbaby.entity.AddressBookChildBean;
import com.quarirex.vbaby.entity.AddressBookGroupBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torteren.datacenter.aidl.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * TODO:通讯录界面
 * 
 */
public class AddressBookActivity extends BaseActivity {

	private ExpandableListView mExpandableListView;
	/**
	 * Group headers in a fixed order: 0 family, 1 white list, 2 friend list. updateAddressBook
	 * maps these indexes to its request fields.
	 */
	private List<AddressBookGroupBean> groupList = new ArrayList<AddressBookGroupBean>();
	/**
	 * One child list per group at the same index. These list objects are given to the adapter, so
	 * they are cleared and refilled in place rather than replaced.
	 */
	private List<List<AddressBookChildBean>> childList = new ArrayList<List<AddressBookChildBean>>();
	private AddressBookExpandAdapter mAdapter;
	private boolean isAdmin;
	private Button btn_save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addressbook);
		initTitlBar();
		// isAdmin must be read before initView, which uses it for the save button's visibility and
		// passes it to the adapter.
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
		initView();
		// initView runs first because the query callback started here calls
		// mAdapter.notifyDataSetChanged, so mAdapter must already exist.
		initData();
		setListener();
	}

	private void setListener() {
		findViewById(R.id.btn_save_to_watch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAddressBook();
			}
		});
	}

	/**
	 * Sends all three lists in one request; childList must already hold one list per group, which
	 * initData() sets up.
	 */
	protected void updateAddressBook() {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));

		// dearphone
		String dearJson = getListJson(0);
		params.add(new HttpParam("dearphone", dearJson));

		// whitephone
		String whiteJson = getListJson(1);
		params.add(new HttpParam("whitephone", whiteJson));

		// friendphone
		String friendJson = getListJson(2);
		params.add(new HttpParam("friendphone", friendJson));
		// lat and lon
		params.add(new HttpParam("lat", ""));
		params.add(new HttpParam("lon", ""));

		CommonHelper.showProgress(this, getString(R.string.saving));

		// The callback closes the progress dialog first. A retCode of "0" shows save success, any
		// other code shows the server's message, and null data shows save fail. A JSON parse error
		// is only logged, so no toast appears in that case.
		NetWorkManager.getInstance().updateAddressBook(params, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (null != data) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						if ("0".equals(retCode)) {
							ToastUtils.showShort(AddressBookActivity.this, R.string.save_success);
						} else {
							ToastUtils.showShort(AddressBookActivity.this, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastUtils.showShort(AddressBookActivity.this, getString(R.string.save_fail));
				}

			}
		});
	}

	/**
	 * Serializes the child list at the given index with Gson. On the normal path each entry's
	 * grade is first set to its 1-based position, so a list of three entries gets grades 1, 2 and
	 * 3.
	 */
	private String getListJson(int index) {
		Gson gson = new Gson();
		List<AddressBookChildBean> list = childList.get(index);
		String json;
		// An empty friend list is sent as a one-element array holding an entry with an empty
		// number, and grades are not renumbered on this path. The placeholder is added to the same
		// list the adapter shows.
		if (index == 2 && list.size() == 0) {
			// 如果是friendList,那么填充一条空数据
			AddressBookChildBean tempBean = new AddressBookChildBean();
			tempBean.number = "";
			list.add(tempBean);
			json = gson.toJson(list, new TypeToken<List<AddressBookChildBean>>() {
			}.getType());
		} else {
			for (int j = 0; j < list.size(); j++) {
				list.get(j).grade = j + 1;
			}
			json = gson.toJson(list, new TypeToken<List<AddressBookChildBean>>() {
			}.getType());
			if (TextUtils.isEmpty(json)) {
				json = "";
			}
		}
		return json;
	}

	private void initView() {
		btn_save = (Button) findViewById(R.id.btn_save_to_watch);
		if (isAdmin) {
			btn_save.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the button but keeps its layout space.
			btn_save.setVisibility(View.INVISIBLE);
		}
		mExpandableListView = (ExpandableListView) findViewById(R.id.exlistview);
		// The adapter receives these exact list instances, so later changes to groupList and
		// childList appear after notifyDataSetChanged.
		mAdapter = new AddressBookExpandAdapter(AddressBookActivity.this, groupList, childList, isAdmin);
		mExpandableListView.setAdapter(mAdapter);
	}

	/**
	 * groupList and childList are parallel lists. Position i in one always belongs to position i in the
	 * other.
	 */
	private void initData() {

		// group data
		AddressBookGroupBean group1 = new AddressBookGroupBean();
		group1.title = getString(R.string.family_num);
		group1.content = getString(R.string.family_num_content);
		// Counts start at "0" and are replaced with the filtered entry count when the query
		// returns. MaxSize is 8 for family numbers, 30 for the white list and 50 for the friend
		// list.
		group1.count = String.valueOf(0);
		group1.MaxSize = 8;
		group1.warning = getString(R.string.family_num_warn);
		AddressBookGroupBean group2 = new AddressBookGroupBean();
		group2.title = getString(R.string.white_list);
		group2.content = getString(R.string.white_list_content);
		group2.count = String.valueOf(0);
		group2.MaxSize = 30;
		group2.warning = getString(R.string.white_list_warn);
		AddressBookGroupBean group3 = new AddressBookGroupBean();
		group3.title = getString(R.string.friend_list);
		group3.content = getString(R.string.friend_list_content);
		group3.count = String.valueOf(0);
		group3.MaxSize = 50;
		group3.warning = getString(R.string.friend_list_warn);
		groupList.add(group1);
		groupList.add(group2);
		groupList.add(group3);

		// child data
		for (int i = 0; i < groupList.size(); i++) {
			List<AddressBookChildBean> list = new ArrayList<AddressBookChildBean>();
			childList.add(list);
		}

		// query the addressBook
		CommonHelper.showProgress(this, R.string.pulling_data);
		NetWorkManager.getInstance().queryAddressBook(mAck.sn, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (null != data) {
					try {
						JSONObject obj = new JSONObject(new String(data));
						if (null != obj) {
							String retCode = obj.getString("retCode");
							String message = obj.getString("message");
							if ("0".equals(retCode)) {
								// The parsed data is a list of lists, matched to the groups by
								// position.
								List<List<AddressBookChildBean>> tempList = HttpResultParser.parseAddressBook(
										obj.getString("data"));
								if (tempList != null && tempList.size() > 0) {
									for (int i = 0; i < tempList.size(); i++) {
										List<AddressBookChildBean> tList = tempList.get(i);
										List<AddressBookChildBean> tempChildList = childList.get(i);
										// Earlier entries are cleared so the group holds only this
										// response's entries.
										if (tempChildList.size() > 0) {
											tempChildList.clear();
										}
										// 对过滤后的无效数据过滤
										if (tList != null && tList.size() > 0) {
											for (AddressBookChildBean addressBookChildBean : tList) {
												// An entry is dropped only when both alias and
												// number are empty; an entry with either field set
												// is kept.
												if (TextUtils.isEmpty(addressBookChildBean.alias) && TextUtils.isEmpty(addressBookChildBean.number)) {
													continue;
												} else {
													tempChildList.add(addressBookChildBean);
												}
											}
										}
										// A null sub-list leaves the group's count unchanged,
										// while an empty sub-list sets it to "0".
										if (tList != null) {
											groupList.get(i).count = String.valueOf(tempChildList.size());
										}
									}
								}

							} else {
								ToastUtils.showShort(AddressBookActivity.this, message);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs on every response, including null data, a failing retCode or a parse error,
				// so the list redraws with whatever the lists currently hold.
				mAdapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Closes any progress dialog still showing from a pending request before the activity is
		// torn down.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	private void initTitlBar() {
		TextView tvTitle = (TextView) findViewById(R.id.title_tv);
		tvTitle.setText(R.string.contacts);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
