/*
 * A horizontal row that inflates the file list item layout and fills its icon, name, size and time
 * from an IconifiedText. The setters replace each of these afterwards, for example when the row is
 * reused for another entry.
 */
package com.almelia.yidudao.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.IconifiedText;

public class IconifiedTextView extends LinearLayout {

	private ImageView mIcon = null;
	private TextView mName = null;
	private TextView mSize = null;
	private TextView mTime = null;

	public IconifiedTextView(Context context, IconifiedText aIconifiedText) {
		super(context);
		setOrientation(HORIZONTAL);
		View fileItem = LayoutInflater.from(context).inflate(R.layout.file_listitem, null);
		mIcon = (ImageView) fileItem.findViewById(R.id.listview_fileicon);
		mIcon.setImageDrawable(aIconifiedText.getIcon());
		mName = (TextView) fileItem.findViewById(R.id.listview_filename);
		mName.setText(aIconifiedText.getName());
		mSize = (TextView) fileItem.findViewById(R.id.listview_filesize);
		mSize.setText(aIconifiedText.getSize());

		mTime = (TextView) fileItem.findViewById(R.id.listview_filetime);
		mTime.setText(aIconifiedText.getTime());
		// The inflated item fills this layout, so the wrapper adds no size of its own.
		addView(fileItem, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

	}

	public void setIcon(Drawable bullet) {
		mIcon.setImageDrawable(bullet);
	}

	public void setName(String words) {
		mName.setText(words);
	}

	public void setSize(String size) {
		mSize.setText(size);
	}

	public void setTime(String time) {
		mTime.setText(time);
	}
	
	/**
	 * Returns the name TextView itself, so callers can change more than its text.
	 */
	public TextView getNameView() {
		return mName;
	}

}
