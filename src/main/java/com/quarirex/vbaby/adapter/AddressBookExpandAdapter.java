/*
 * Shows contact groups in an expandable list: each group row shows title, content, a "( n )"
 * member count and an open/closed arrow, and each child row shows a contact's alias and number.
 * When isAdmin is true, the group's add button opens showAddWindow to append a contact, tapping a
 * child reopens it to edit that contact, and a delete icon opens showDelDialog. Both dialogs
 * change the caller's lists in place, rewrite the group's count string from the child list size
 * and then call notifyDataSetChanged so the rows rebind. groupList and childList must stay
 * index-aligned: childList.get(i) holds the children of groupList.get(i).
 */
package com.quarirex.vbaby.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.entity.AddressBookChildBean;
import com.quarirex.vbaby.entity.AddressBookGroupBean;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.ValidationUtils;

import java.util.List;

/**
 * Group data and children come from the two lists passed in; the adapter adds no storage of its
 * own.
 */
public class AddressBookExpandAdapter extends BaseExpandableListAdapter{

	private Context context;
	private List<AddressBookGroupBean> groupList;
	private List<List<AddressBookChildBean>> childList;
	/**
	 * Controls both visibility of the add/delete controls and whether tapping a child opens the
	 * edit dialog.
	 */
	private boolean isAdmin;

	/**
	 * The lists are stored as given, so edits made by the dialogs are visible to whoever created
	 * the adapter.
	 */
	public AddressBookExpandAdapter(Context context,
			List<AddressBookGroupBean> groupList,
			List<List<AddressBookChildBean>> childList, boolean isAdamin) {
		super();
		this.isAdmin = isAdamin;
		this.context = context;
		this.groupList = groupList;
		this.childList = childList;
	}

	@Override
	public int getGroupCount() {
		return this.groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws if childList has fewer entries than groupList, so the caller must supply one
		// (possibly empty) child list per group.
		return this.childList.get(groupPosition).size();
	}

	@Override
	public AddressBookGroupBean getGroup(int groupPosition) {
		return this.groupList.get(groupPosition);
	}

	@Override
	public AddressBookChildBean getChild(int groupPosition, int childPosition) {
		return this.childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, so after an add or delete the same id can refer to a different
		// contact.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final AddressBookGroupBean groupBean = getGroup(groupPosition);
		ViewHolderGroup holderGroup = null;
		// Standard holder reuse: a fresh row is inflated once and its holder stored in the tag,
		// later binds only look the holder up.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_addressbook_group, null);
			holderGroup = new ViewHolderGroup(convertView);
			convertView.setTag(holderGroup);
		} else {
			holderGroup = (ViewHolderGroup) convertView.getTag();
		}

		if (isExpanded) {
			holderGroup.iv_arrow.setBackgroundResource(R.drawable.address_arrow_d);
		} else {
			holderGroup.iv_arrow.setBackgroundResource(R.drawable.address_arrow_n);
		}

		holderGroup.tv_content.setText(groupBean.content);
		holderGroup.tv_count.setText("( "+groupBean.count+" )");
		holderGroup.tv_title.setText(groupBean.title);
		// INVISIBLE rather than GONE keeps the add button's space so non-admin rows keep the same
		// layout.
		if (isAdmin) {
			holderGroup.ll_add.setVisibility(View.VISIBLE);
		}else{
			holderGroup.ll_add.setVisibility(View.INVISIBLE);
		}
		holderGroup.ll_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// count must be a decimal integer string; the dialogs keep it so by writing
				// String.valueOf(list.size()). Example: count "2" with MaxSize 3 opens the dialog,
				// while count "3" shows the group's warning toast instead.
				int count = Integer.valueOf(groupBean.count);
				if (count < groupBean.MaxSize) {
					showAddWindow(groupPosition,null);
				} else {
					ToastUtils.showShort(context, groupBean.warning);
				}
			}
		});
		return convertView;
	}

	/**
	 * A null childBean means add mode with empty fields; a non-null one means edit mode with its
	 * alias and number filled in.
	 */
	protected void showAddWindow(final int groupPosition,final AddressBookChildBean childBean) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_linkman, null);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
		// The padding values are raw pixels, not dp, as are the 20 used for the icon padding
		// below.
		layout.setPadding(0, 15, 0, 0);
		final EditText et_name = (EditText) view.findViewById(R.id.name_et);
		final EditText et_phone = (EditText) view.findViewById(R.id.phone_et);
		Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);

		Drawable drawable_left = context.getResources().getDrawable(R.drawable.address_name);
		et_name.setCompoundDrawablesWithIntrinsicBounds(drawable_left, null, null, null);
		et_name.setCompoundDrawablePadding(20);
		if (childBean != null) {
			et_name.setText(childBean.alias);
		}
		et_name.setHint(context.getString(R.string.entry_name));
		Drawable drawable_phone = context.getResources().getDrawable(R.drawable.address_phone);
		et_phone.setCompoundDrawablesWithIntrinsicBounds(drawable_phone, null, null, null);
		et_phone.setCompoundDrawablePadding(20);
		if(childBean!=null){
			et_phone.setText(childBean.number);
		}
		et_phone.setHint(context.getString(R.string.entry_num));
		
		// The dialog is built before the button listeners so they can capture it and dismiss it
		// after handling.
		final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name=et_name.getText().toString();
				String phone=et_phone.getText().toString();
				// Checks run in order and stop at the first problem: empty name, then empty phone,
				// then a number ValidationUtils rejects as a mobile number; the dialog stays open
				// for correction.
				if(TextUtils.isEmpty(name)){
					ToastUtils.showLong(context, R.string.entry_name);
					return;
				}else if(TextUtils.isEmpty(phone)){
					ToastUtils.showLong(context, R.string.entry_num);
					return;
				}else if(!ValidationUtils.isMobileNO(phone)){
					ToastUtils.showLong(context, R.string.entry_true_num);
					return;
				}

				// Edit mode changes the existing bean in place, so the group count does not
				// change.
				if (childBean != null) {
					childBean.alias = name;
					childBean.number = phone;
					notifyDataSetChanged();
				} else {
					AddressBookGroupBean groupBean = getGroup(groupPosition);
					List<AddressBookChildBean> list = childList.get(groupPosition);
					AddressBookChildBean bean = new AddressBookChildBean();
					bean.alias = name;
					bean.number = phone;
					// New contacts get grade equal to their 1-based position at append time: with
					// 2 existing children the new one gets grade 3.
					bean.grade = list.size()+1;
					list.add(bean);
					// The count is recomputed from the list rather than incremented, so it matches
					// the list size after the add.
					groupBean.count = String.valueOf(list.size());
					notifyDataSetChanged();
				}
				builder.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final AddressBookChildBean childBean = getChild(groupPosition, childPosition);
		ViewHolderChild holderChild = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_address_child, null);
			holderChild = new ViewHolderChild(convertView);
			convertView.setTag(holderChild);
		} else {
			holderChild = (ViewHolderChild) convertView.getTag();
		}
		
		holderChild.tv_name.setText(childBean.alias);
		holderChild.tv_phone.setText(childBean.number);
		holderChild.rl_child.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In non-admin mode the tap is ignored, so the child rows are read-only.
				if (isAdmin) {
					showAddWindow(groupPosition,childBean);
				}
			}
		});
		
		if(isAdmin){
			holderChild.iv_del.setVisibility(View.VISIBLE);
		}else{
			holderChild.iv_del.setVisibility(View.INVISIBLE);
		}
		
		holderChild.iv_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The child position is captured at bind time; after a delete,
				// notifyDataSetChanged rebinds the rows so the remaining listeners get updated
				// positions.
				showDelDialog(groupPosition,childPosition);
			}
		});
		return convertView;
	}

	private void showDelDialog(final int groupPosition,final int childPosition) {
		View view=LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
		TextView title=(TextView) view.findViewById(R.id.dialog_title);
		title.setText(R.string.del_num);
		final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		view.findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<AddressBookChildBean> list = childList.get(groupPosition);
				// remove(int) deletes by index, shifting later children up one place.
				list.remove(childPosition);
				AddressBookGroupBean group = getGroup(groupPosition);
				// Count is set from the new list size, for example 3 children becoming "2" after
				// one delete.
				group.count = String.valueOf(list.size());
				notifyDataSetChanged();
				builder.dismiss();
			}
		});
		view.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holds a child row's views so getChildView can skip repeated findViewById calls on recycled
	 * rows.
	 */
	class ViewHolderChild {
		TextView tv_content,tv_name,tv_phone;
		RelativeLayout rl_child;
		ImageView iv_del;

		public ViewHolderChild(View view) {
			this.tv_content=(TextView) view.findViewById(R.id.tv_content);
			this.tv_name = (TextView) view.findViewById(R.id.tv_name);
			this.tv_phone = (TextView) view.findViewById(R.id.tv_phone);
			this.rl_child=(RelativeLayout) view.findViewById(R.id.rl_child);
			this.iv_del=(ImageView) view.findViewById(R.id.iv_del);
		}
	}

	/**
	 * Holds a group row's views, including the arrow image whose background follows the expanded
	 * state.
	 */
	class ViewHolderGroup {
		TextView tv_content, tv_count, tv_title;
		LinearLayout ll_add;
		ImageView iv_arrow;

		public ViewHolderGroup(View view) {
			this.tv_content = (TextView) view.findViewById(R.id.tv_content);
			this.tv_count = (TextView) view.findViewById(R.id.tv_count);
			this.tv_title = (TextView) view.findViewById(R.id.tv_title);
			this.ll_add=(LinearLayout) view.findViewById(R.id.ll_add);
			this.iv_arrow=(ImageView) view.findViewById(R.id.iv_left_arrow);
		}
	}

}
