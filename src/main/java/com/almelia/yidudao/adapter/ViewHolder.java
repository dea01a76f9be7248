package com.almelia.yidudao.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Row holder for CommonAdapter: kept in the row view's tag, it caches the row's child views by id.
 */
public class ViewHolder {

    private final SparseArray<View> views = new SparseArray<View>();
    private final View convertView;
    private final int layoutId;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        this.layoutId = layoutId;
        this.convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        this.convertView.setTag(this);
    }

    /**
     * Reuses convertView's holder when it was made from the same layout, else inflates a new row.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView != null && convertView.getTag() instanceof ViewHolder
                && ((ViewHolder) convertView.getTag()).layoutId == layoutId) {
            return (ViewHolder) convertView.getTag();
        }
        return new ViewHolder(context, parent, layoutId);
    }

    public View getConvertView() {
        return convertView;
    }

    public ViewHolder setText(int viewId, String text) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        ((TextView) view).setText(text);
        return this;
    }
}
