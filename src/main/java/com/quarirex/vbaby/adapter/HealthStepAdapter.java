/*
 * Supplies pedometer records to a histogram-style view built on HistogramBaseAdapter. Each record
 * becomes one full-height column whose bar weight is its percentage times 100, labelled with its
 * step time. Taps on a column are passed to the base class's mOnItemClickListener with the
 * column's position. setDatas swaps the list without notifying the view, so callers must refresh
 * it themselves.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.entity.PedometerBean;

import java.util.List;

public class HealthStepAdapter extends HistogramBaseAdapter{
    private List<PedometerBean>    mSteps;
    private Context    			   mContext;

    public HealthStepAdapter(Context cx, List<PedometerBean> steps) {
        super();
        this.mContext = cx;
        this.mSteps = steps;
    }
    
    public void setDatas(List<PedometerBean> steps) {
		mSteps = steps;
	}
	
    @Override
    public int getCount() {
        return null == mSteps ? 0 : mSteps.size();
    }

    @Override
    public PedometerBean getItem(int position) {
        // Unlike getCount, this has no null check on mSteps and is only valid for positions below
        // getCount().
        return mSteps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final ViewHolder viewHolder;
        if (convertView == null) {
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.ped_time_pro, null);
        	viewHolder = new ViewHolder();
        	viewHolder.layout = convertView.findViewById(R.id.layout);
        	viewHolder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
        	viewHolder.v_histogram = convertView.findViewById(R.id.v_histogram);
        	convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        PedometerBean bean = getItem(position);
        // Each column wraps its content's width and fills the parent's height.
        convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A percentage of 0.35 becomes a weight of 35; the existing layout params are changed in
        // place.
        float weight = bean.getPercentage() * 100;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.v_histogram.getLayoutParams();
        params.weight = weight;
        viewHolder.v_histogram.setBackgroundResource(R.color.theme_color);
        viewHolder.time_tv.setText(bean.stepTime);
        // The listener is set again on every bind so a recycled column reports its current
        // position.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(v, position);
				}
			}
		});
        return convertView;
    }
    
    static class ViewHolder {
    	View layout;
    	View v_histogram;
    	TextView time_tv;
    }
}
