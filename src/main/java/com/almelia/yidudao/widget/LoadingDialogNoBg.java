/*
 * A centered loading dialog with a message that can be changed, no dimming behind it, and no way
 * for the user to cancel it. The window attributes are kept in a field so the width can be changed
 * after construction.
 */
package com.almelia.yidudao.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.almelia.yidudao.R;

public class LoadingDialogNoBg extends Dialog {
	private Context mContext;
	private WindowManager.LayoutParams lp;
	private TextView _loadtext;
	private LayoutInflater _inflater;

	public LoadingDialogNoBg(Context context) {
		super(context, R.style.Dialog);
		mContext = context;
		View view;
		_inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = _inflater.inflate(R.layout.loadingdialognobg, null);
		_loadtext = (TextView) view.findViewById(R.id.loading_text);
		setContentView(view);
		lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		// Zero dim leaves the screen behind fully visible, while alpha 1 keeps the dialog itself
		// opaque.
		lp.dimAmount = 0f;
		lp.alpha = 1.0f;
		getWindow().setAttributes(lp);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void setLoadText(String content) {
		_loadtext.setText(content);
	}

	/**
	 * Writes the width into the saved attributes and applies them to the window again.
	 */
	public void resetLoadFrameWidth(int width) {
		if (lp != null) {
			lp.width = width;
			getWindow().setAttributes(lp);
		}
	}
}
