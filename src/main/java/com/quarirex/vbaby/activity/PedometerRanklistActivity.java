/*
 * Shows three step rankings as tabs, one RanklistFragment per type 1 to 3, with userId and sn
 * copied from mAck. Each fragment is added on its first selection and afterwards only hidden or
 * shown, so switching tabs keeps what it loaded.
 */
package com.quarirex.vbaby.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.fragment.RanklistFragment;

/**
 * 
 * 计步排行榜：三种排行（RanklistFragment type 1、2、3）
 * 
 */
public class PedometerRanklistActivity extends BaseActivity {
	/**
	 * Read by RanklistFragment for its requests.
	 */
	public int userId;
	public String sn;

	/**
	 * Slot type - 1 holds the fragment for that type, so type 3 lives at index 2.
	 */
	private RanklistFragment[] mFragments = new RanklistFragment[3];
	private RanklistFragment mCurFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedometer_ranklist);
		userId = mAck.userId;
		sn = mAck.sn;
		initTitleBar();
		RadioGroup tabGroup = fView(R.id.rank_tab_group);
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than tab 2 or tab 3 selects type 1.
				switch (checkedId) {
				case R.id.rank_tab_2:
					showFragment(2);
					break;
				case R.id.rank_tab_3:
					showFragment(3);
					break;
				default:
					showFragment(1);
					break;
				}
			}
		});
		// Fires the listener above when the checked tab changes, so type 1 appears without a tap.
		tabGroup.check(R.id.rank_tab_1);
	}

	private void initTitleBar() {
		TextView tvTitle = fView(R.id.title_tv);
		tvTitle.setText(R.string.step_ranking);
		fView(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 切换排行类型；每种只创建一次，切换时保留已加载的数据
	 */
	private void showFragment(int type) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (mCurFragment != null) {
			ft.hide(mCurFragment);
		}
		RanklistFragment fragment = mFragments[type - 1];
		if (fragment == null) {
			// 重建后系统已恢复的排行按 tag 取回
			fragment = (RanklistFragment) getFragmentManager().findFragmentByTag(String.valueOf(type));
		}
		if (fragment == null) {
			fragment = new RanklistFragment(type);
			// This tag, such as "2" for type 2, is what the lookup above finds after a recreation.
			ft.add(R.id.ranklist_content, fragment, String.valueOf(type));
		} else {
			ft.show(fragment);
		}
		mFragments[type - 1] = fragment;
		mCurFragment = fragment;
		ft.commit();
	}
}
