/*
 * Adds an item-click callback to BaseAdapter; subclasses read mOnItemClickListener, which stays
 * null until set.
 */
package com.quarirex.vbaby.adapter;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * 柱状图适配器基类，提供条目点击回调
 */
public abstract class HistogramBaseAdapter extends BaseAdapter {
	protected OnItemClickListener mOnItemClickListener;

	public interface OnItemClickListener {
		void onItemClick(View v, int position);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}
}
