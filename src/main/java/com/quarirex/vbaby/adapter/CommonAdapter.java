/*
 * Binds each element of a caller-owned list to one row inflated from layoutRes, reusing rows
 * through ViewHolder and leaving subclasses to fill them in convert.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用列表适配器：每个元素一行，行由 layoutRes 生成，内容在 convert 中填写。
 * 列表按引用保存，调用者修改列表后调用 notifyDataSetChanged 即可。
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mList;
	private int mLayoutRes;

	public CommonAdapter(Context context, List<T> list, int layoutRes) {
		this.mContext = context;
		this.mList = list;
		this.mLayoutRes = layoutRes;
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of throwing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutRes);
		// convert 在每次绑定时都执行，包括复用的行
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	public abstract void convert(ViewHolder holder, T item);
}
