/*
 * Lists strings through CommonAdapter, showing for each only the part after its last slash. Taps
 * and long presses are forwarded with the full string and its position to optional listeners.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.view.View;

import com.almelia.yidudao.R;

import java.util.List;

public class LogAdapter extends CommonAdapter<String> {

	private OnClickItemListener onClickItemListener;
	private OnItemLongClickListener onItemLongClickListener;

	public LogAdapter(Context context, int itemLayoutId, List<String> mDatas) {
		super(context, itemLayoutId, mDatas);
	}

	@Override
	public void convert(ViewHolder holder, final String item, final int position) {
		// With no slash, lastIndexOf gives -1, so the whole string is shown; a/b/c.log shows
		// c.log.
		holder.setText(R.id.tv_log_title, item.substring(item.lastIndexOf("/") + 1));
		// Listeners are set again on every bind, so a recycled row reports its current item and
		// position.
		holder.getConvertView().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				boolean isLongClick = false;
				if (onItemLongClickListener != null) {
					onItemLongClickListener.onItemLongClick(item, position);
					isLongClick = true;
				}
				// Returning true only when a listener exists consumes the long press; otherwise
				// false leaves the event to normal handling.
				return isLongClick;
			}
		});
		holder.getConvertView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickItemListener != null) {
					onClickItemListener.onClickItemt(item, position);
				}
			}
		});
	}

	public void setOnClickItemListener(OnClickItemListener onClickItemListener) {
		this.onClickItemListener = onClickItemListener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}

	public interface OnItemLongClickListener {
		void onItemLongClick(String item, int position);
	}

	public interface OnClickItemListener {
		void onClickItemt(String item, int position);
	}
}
