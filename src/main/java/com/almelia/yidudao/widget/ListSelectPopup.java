/*
 * A full-width popup that lists the entries of data. When an entry is tapped, it writes the chosen
 * position back into that same data object, sends the handler a message with what=2, and closes.
 * The position is written before the message is sent, so whoever receives the message can read the
 * new selection from data.
 */
package com.almelia.yidudao.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.ActivityCategory;
import com.almelia.yidudao.bean.ActivityCategoryList;

public class ListSelectPopup extends PopupWindow {
	public ListSelectPopup(Context mContext, String head, final Object data, final Handler handler) {
		super(mContext);
		final View view = View.inflate(mContext, R.layout.list_select_popupwindows, null);
		view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that the outside-touchable setting below dismisses the
		// popup on a tap outside it.
		this.setBackgroundDrawable(new BitmapDrawable());
		ListView listview = (ListView) view.findViewById(R.id.pop_list);
		PopupItemAdapter itemAdapter = new PopupItemAdapter(mContext, data, R.layout.pop_select_listitem);
		listview.setAdapter(itemAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With no handler, a tap only closes the popup and data is left unchanged.
				if (handler != null) {
					if (data instanceof ActivityCategoryList) {
						ActivityCategoryList.initActivityCategoryList((ActivityCategoryList) data, position);
					} else if (data instanceof ActivityCategory.Condition1) {
						ActivityCategory.Condition1 cond1 = (ActivityCategory.Condition1) data;
						cond1.selected = position;
					}
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);
				}
				dismiss();
			}
		});
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setContentView(view);
		this.update();
	}

	public void show(View c) {
		int[] mLocation = new int[2];
		c.getLocationOnScreen(mLocation);
		// Gravity 0 makes the offsets plain screen coordinates, so the popup's top-left sits just
		// below the anchor. An anchor at (40, 200) with height 60 puts it at (40, 260).
		showAtLocation(c, 0, mLocation[0], mLocation[1] + c.getHeight());
	}
}
