/*
 * Shows a paged ranking of step counts, one fragment per ranking type (1, 2 or 3).
 * onActivityCreated sets up the list and adapter and asks for page 1 through initData.
 * onScrollStateChanged calls initData again when the list comes to rest on its last row. initData
 * raises mCurPage before the request so getParams sends the new page. Its callback replaces mList
 * on page 1, appends later pages, and rolls the counter back when no data arrives or the JSON
 * fails. The server's totalPage caps further requests, and type 3 also stops growing at MAX_SIZE
 * entries.
 */
package com.quarirex.vbaby.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseFragment;
import com.quarirex.vbaby.activity.PedometerRanklistActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.RanklistBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torteren.datacenter.aidl.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step ranklist fragment.
 */
public class RanklistFragment extends BaseFragment implements OnScrollListener {

	private View mView;
	private ListView listView;
	/**
	 * Backing list for the adapter. setList and addList change this same list and then notify the
	 * adapter, and convert reads it to find each row's rank.
	 */
	private List<RanklistBean> mList = new ArrayList<RanklistBean>();
	private CommonAdapter<RanklistBean> mAdapter;
	/**
	 * Ranking type, sent as the "type" request parameter. Only type 3 gets the MAX_SIZE cap and
	 * the hint text.
	 */
	private int type;
	private PedometerRanklistActivity mActivity;
	private TextView tvHint;
	/**
	 * Last page requested, 0 before any request. It is raised before each request and lowered
	 * again if that request fails.
	 */
	private int mCurPage = 0;
	/**
	 * Starts at 1 so the first initData passes its guard; each response then replaces it with the
	 * server's totalPage.
	 */
	private int mTotalPage = 1;
	private int mPageSize = 10;
	
	private final static int MAX_SIZE = 100; // the type 3 ranklist loads at most this many entries

	/**
	 * Stores type in the arguments as well, so onAttach can read it back after the no-argument
	 * constructor is used.
	 */
	public RanklistFragment(int type) {
		this.type = type;
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}

	// The system re-creates a restored fragment with this constructor; type comes from the arguments.
	public RanklistFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (PedometerRanklistActivity) activity;
		// Overwrites the field from the arguments, so both constructors end up with the same type.
		type = getArguments().getInt("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.layout_ranklist, null);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tvHint = (TextView) mView.findViewById(R.id.ranklist_hint_tv);
		TextView tvEmpty = (TextView) mView.findViewById(R.id.empty_tv);
		listView = (ListView) mView.findViewById(R.id.listview);
		listView.setOnScrollListener(this);
		// The empty view shows while mList holds no rows, for example before page 1 arrives.
		listView.setEmptyView(tvEmpty);

		initAdapter();
		listView.setAdapter(mAdapter);
		// Must run after setAdapter, because the callback only fills the list when mAdapter is
		// non-null.
		initData();
	}

	private void initAdapter() {
		mAdapter = new CommonAdapter<RanklistBean>(getActivity(), mList,
				R.layout.item_ranklist) {

			@Override
			public void convert(ViewHolder holder, RanklistBean item) {

				// Rank comes from the item's index in mList. For example, index 0 shows the
				// champion image, and index 4 falls to default and shows "5".
				int position = mList.indexOf(item);
				switch (position) {
				case 0:
					holder.setImageView(R.id.position_iv,
							R.drawable.ic_champion);
					// INVISIBLE keeps the row's layout space, unlike GONE.
					holder.getTextView(R.id.position_tv).setVisibility(View.INVISIBLE);
					holder.getImageView(R.id.position_iv).setVisibility(View.VISIBLE);
					break;
				case 1:
					holder.setImageView(R.id.position_iv,
							R.drawable.ic_runnerup);
					holder.getTextView(R.id.position_tv).setVisibility(View.INVISIBLE);
					holder.getImageView(R.id.position_iv).setVisibility(View.VISIBLE);
					break;
				case 2:
					holder.setImageView(R.id.position_iv,
							R.drawable.ic_thirdplace);
					holder.getTextView(R.id.position_tv).setVisibility(View.INVISIBLE);
					holder.getImageView(R.id.position_iv).setVisibility(View.VISIBLE);
					break;
					
				// Ranks from 4 on show a number and hide the image; the image is hidden with
				// INVISIBLE so the columns stay aligned.
				default:
					holder.setTextView(R.id.position_tv, String.valueOf(position + 1));
					holder.getTextView(R.id.position_tv).setVisibility(View.VISIBLE);
					holder.getImageView(R.id.position_iv).setVisibility(View.INVISIBLE);
					break;
				}
				
				setHeadIcon(holder.getImageView(R.id.head_icon_iv), item.babyPhoto);
				holder.setTextView(R.id.name_tv, item.nicname);
				holder.setTextView(R.id.step_num_tv, item.stepNum);
				holder.setTextView(R.id.distance_tv, getString(R.string.distance_value, ContextUtil.get2xiaoshu(item.stepMileage)));
				
				// The row whose sn equals the current device's sn is highlighted. With an empty
				// current sn, every row gets the common style.
				String sn = CurDeviceInfo.getInstance().getSn();
				if (!TextUtils.isEmpty(sn)) {
					if (sn.equals(item.sn)) {
						setThemeBg(holder);
					} else {
						setCommonBg(holder);
					}
				} else {
					setCommonBg(holder);
				}
			}
		};
	}
	
	/**
	 * Near-black text, white text for the highlighted row, and an orange theme colour that common
	 * rows use for the step and distance values.
	 */
	int black = Color.rgb(31, 31, 31);
	int white = Color.rgb(255, 255, 255);
	int theme = Color.rgb(248, 170, 0);
	
	private void setCommonBg(ViewHolder holder) {
		holder.getView(R.id.item_layout).setBackgroundResource(R.drawable.bg_fillet_edit_border);
		holder.getTextView(R.id.position_tv).setTextColor(black);
		holder.getTextView(R.id.name_tv).setTextColor(black);
		holder.getTextView(R.id.tv1).setTextColor(black);
		holder.getTextView(R.id.step_num_tv).setTextColor(theme);
		holder.getTextView(R.id.tv2).setTextColor(black);
		holder.getTextView(R.id.distance_tv).setTextColor(theme);
	}
	
	private void setThemeBg(ViewHolder holder) {
		holder.getView(R.id.item_layout).setBackgroundResource(R.drawable.bg_fillet_themecolor_border);
		holder.getTextView(R.id.position_tv).setTextColor(white);
		holder.getTextView(R.id.name_tv).setTextColor(white);
		holder.getTextView(R.id.tv1).setTextColor(white);
		holder.getTextView(R.id.step_num_tv).setTextColor(white);
		holder.getTextView(R.id.tv2).setTextColor(white);
		holder.getTextView(R.id.distance_tv).setTextColor(white);
	}
	
	/**
	 * Loads the avatar asynchronously. The default head drawable is used both when the URL is
	 * empty and when loading returns no bitmap.
	 */
	private void setHeadIcon(final ImageView iv, String url) {
		if (!TextUtils.isEmpty(url)) {
			BitmapCacheManager.getInstance(getActivity()).loadImage(url, new BitmapCacheManager.RetrieveBitmapListener() {
				
				@Override
				public void onBitmapRetrieve(Bitmap bitmap, String path) {
					if (bitmap != null) {
						iv.setImageBitmap(bitmap);
					} else {
						iv.setImageResource(R.drawable.home_icon_head);
					}
				}
			});
		} else {
			iv.setImageResource(R.drawable.home_icon_head);
		}
	}
	
	/**
	 * Used for page 1, so a fresh first page replaces any earlier rows instead of adding to them.
	 */
	private void setList(List<RanklistBean> list) {
		if (null != mAdapter) {
			mList.clear();
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Used for pages after the first. Like setList, it does nothing while mAdapter is null.
	 */
	private void addList(List<RanklistBean> list) {
		if (null != mAdapter) {
			mList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Shows the hint only for non-empty text. Nothing here hides it again.
	 */
	private void setRanklistHint(String hint) {
		if (!TextUtils.isEmpty(hint)) {
			tvHint.setText(hint);
			tvHint.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:

			// Loads only at the bottom of the list: with 10 rows, the last visible position must
			// be 9. initData then decides whether another page exists.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				
				// For type 3, loading stops once 100 entries are held. Other types rely only on
				// the page limit in initData.
				if (type != 3 || (type == 3 && mList.size() < MAX_SIZE)) {
					initData();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	private void initData() {
		// Once every page is loaded (e.g. mCurPage 2, mTotalPage 2), further scrolls send nothing.
		if (mCurPage < mTotalPage) {
			mCurPage++;
			NetWorkManager.getInstance().qryFriendRankingStep(getParams(),
					new NetResult() {

						@Override
						public void onResult(int callingId, int reNet,
								byte[] data) {
							try {
								if (data != null) {
									JSONObject jo = new JSONObject(new String(
											data));
									String retCode = jo.optString("retCode");
									String message = jo.optString("message");
									// Read before retCode is checked. A missing "page" object
									// throws JSONException, which rolls mCurPage back; a missing
									// totalPage defaults to 1.
									mTotalPage = jo.getJSONObject("page").optInt("totalPage", 1);
									if ("0".equals(retCode)) {
										List<RanklistBean> temp = new Gson()
												.fromJson(jo.getString("data"),
														new TypeToken<List<RanklistBean>>() {
														}.getType());
										if (temp != null) {
											// mCurPage is 1 only on the first successful page, so
											// that page replaces the list.
											if (mCurPage == 1) {
												setList(temp);
											} else {
												addList(temp);
											}
										}
										// The server message becomes the hint only on type 3's
										// first page.
										if (type == 3 && mCurPage == 1) {
											setRanklistHint(message);
										}
									}
								} else {
									mCurPage--; // not loaded: the next initData asks for this page again
								}
							} catch (JSONException e) {
								// A parse failure also undoes the increment, so scrolling to the
								// bottom retries the same page.
								mCurPage--;
								e.printStackTrace();
							}
						}
					});
		}
	}

	private List<HttpParam> getParams() {
		List<HttpParam> list = new ArrayList<HttpParam>();
		list.add(new HttpParam("userId", String.valueOf(mActivity.userId)));
		list.add(new HttpParam("sn", mActivity.sn));
		list.add(new HttpParam("curPage", String.valueOf(mCurPage)));
		list.add(new HttpParam("pageSize", String.valueOf(mPageSize)));
		// Any other type value sends no "type" parameter.
		switch (type) {
		case 1:
			list.add(new HttpParam("type", "1"));
			break;
		case 2:
			list.add(new HttpParam("type", "2"));
			break;
		case 3:
			list.add(new HttpParam("type", "3"));
			break;
		}
		return list;
	}
}
