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
	private static final int[] ENTRY_IDS = { R.id.home_talkback, R.id.home_wish_tree, R.id.home_remind,
			R.id.home_fence, R.id.home_call_records, R.id.home_ranklist };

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
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = mPages.get(position);
		// 每页只有其中一部分入口
		for (int id : ENTRY_IDS) {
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
		Class<?> target = null;
		switch (v.getId()) {
		case R.id.home_talkback:
			target = ChatActivity.class;
			break;
		case R.id.home_wish_tree:
			target = WishTreeActivity.class;
			break;
		case R.id.home_remind:
			target = RemindSetActivity.class;
			break;
		case R.id.home_fence:
			target = SecureFenceListActivity.class;
			break;
		case R.id.home_call_records:
			target = CallRecordsActivity.class;
			break;
		case R.id.home_ranklist:
			target = PedometerRanklistActivity.class;
			break;
		}
		if (target != null) {
			mContext.startActivity(new Intent(mContext, target));
		}
	}
}
