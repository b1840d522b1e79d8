/*
 * Pages a fixed list of prebuilt views: each page is added to the container when instantiated and
 * removed when destroyed, and the entry views it contains get this adapter as click listener. A
 * click looks up the view id in ENTRY_IDS and starts the activity at the same index of
 * ENTRY_SCREENS.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.CallRecordsActivity;
import com.quarirex.vbaby.activity.ChatActivity;
import com.quarirex.vbaby.activity.PedometerRanklistActivity;
import com.quarirex.vbaby.activity.RemindSetActivity;
import com.quarirex.vbaby.activity.SecureFenceListActivity;
import com.quarirex.vbaby.activity.WishTreeActivity;

import java.util.List;

/**
 * 首页功能入口的ViewPager适配器，两页（layout_home_page1、layout_home_page2）
 */
public class HomepageViewPagerAdapter extends PagerAdapter implements View.OnClickListener {
	// 入口与它打开的界面，一一对应
	private static final int[] ENTRY_IDS = { R.id.home_talkback, R.id.home_wish_tree, R.id.home_remind,
			R.id.home_fence, R.id.home_call_records, R.id.home_ranklist };
	/**
	 * Must match ENTRY_IDS in length and order, since onClick pairs the two arrays by index.
	 */
	private static final Class<?>[] ENTRY_SCREENS = { ChatActivity.class, WishTreeActivity.class,
			RemindSetActivity.class, SecureFenceListActivity.class, CallRecordsActivity.class,
			PedometerRanklistActivity.class };

	private Context mContext;
	private List<View> mPages;

	public HomepageViewPagerAdapter(Context context, List<View> pages) {
		this.mContext = context;
		this.mPages = pages;
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so the view is its own key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = mPages.get(position);
		// 每页只有其中一部分入口
		for (int id : ENTRY_IDS) {
			// Null when this page lacks the entry, which is then skipped.
			View entry = page.findViewById(id);
			if (entry != null) {
				entry.setOnClickListener(this);
			}
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < ENTRY_IDS.length; i++) {
			// Pairs by index; for example the fourth id, home_fence, opens
			// SecureFenceListActivity.
			if (ENTRY_IDS[i] == v.getId()) {
				mContext.startActivity(new Intent(mContext, ENTRY_SCREENS[i]));
			}
		}
	}
}
