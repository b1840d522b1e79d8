/*
 * Caches one inflated row for CommonAdapter: the holder tags its row view with itself so a
 * recycled row leads back to it, and looks up each child view by id only once.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * CommonAdapter 的行缓存：行视图通过 setTag 保存本对象，子视图按 id 缓存。
 */
public class ViewHolder {
	private final SparseArray<View> mViews = new SparseArray<View>();
	private View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutRes) {
		// Inflated against parent for its layout params but not attached; the list adds the row
		// itself.
		mConvertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		mConvertView.setTag(this);
	}

	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutRes) {
		// A recycled view without a ViewHolder tag gets a fresh inflate; a reused holder keeps its
		// original layout, as layoutRes is only used when inflating.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			return new ViewHolder(context, parent, layoutRes);
		}
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	public View getView(int id) {
		View view = mViews.get(id);
		if (view == null) {
			view = mConvertView.findViewById(id);
			// A missing id stores null, which reads as absent, so it is searched again on the next
			// call.
			mViews.put(id, view);
		}
		return view;
	}

	public TextView getTextView(int id) {
		return (TextView) getView(id);
	}

	public ImageView getImageView(int id) {
		return (ImageView) getView(id);
	}

	public Button getButton(int id) {
		return (Button) getView(id);
	}

	public void setTextView(int id, String text) {
		getTextView(id).setText(text);
	}

	public void setImageView(int id, int drawableRes) {
		getImageView(id).setImageResource(drawableRes);
	}
}
