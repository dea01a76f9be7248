/*
 * Adapter whose data is either an ActivityCategoryList or an ActivityCategory.Condition1. Each
 * method picks its branch with instanceof. The row text comes from the category names or the
 * condition-2 names, and the highlighted row is the one matching that object's selected field.
 */
package com.almelia.yidudao.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.ActivityCategory;
import com.almelia.yidudao.bean.ActivityCategoryList;

/**
 * Rows of ListSelectPopup: the category names of an ActivityCategoryList, or the condition-2
 * names of an ActivityCategory.Condition1. The row chosen in data is shown highlighted.
 */
public class PopupItemAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Object data;
    /**
     * Layout of each row; it must contain pop_item_txt.
     */
    private int itemLayout;

    public PopupItemAdapter(Context context, Object data, int itemLayout) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.itemLayout = itemLayout;
    }

    @Override
    public int getCount() {
        // Any other data type gives 0 rows, so getItem and getView are never called for it.
        if (data instanceof ActivityCategoryList) {
            return ((ActivityCategoryList) data).getActivityCtgCount();
        } else if (data instanceof ActivityCategory.Condition1) {
            return ((ActivityCategory.Condition1) data).cond2Lst.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (data instanceof ActivityCategoryList) {
            return ((ActivityCategoryList) data).getActivityCategoryList().get(position);
        }
        // Any data that is not an ActivityCategoryList is treated as a Condition1.
        return ((ActivityCategory.Condition1) data).cond2Lst.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates only when there is none.
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, parent, false);
        }
        TextView itemTxt = (TextView) convertView.findViewById(R.id.pop_item_txt);
        String name;
        int selected;
        if (data instanceof ActivityCategoryList) {
            ActivityCategoryList ctgList = (ActivityCategoryList) data;
            name = ctgList.getActivityCategoryList().get(position).getCategoryName();
            selected = ctgList.selected;
        } else {
            ActivityCategory.Condition1 cond1 = (ActivityCategory.Condition1) data;
            name = cond1.cond2Lst.get(position).name;
            selected = cond1.selected;
        }
        itemTxt.setText(name);
        // The row whose position equals selected is green; a selected value with no matching row,
        // such as -1, leaves every row gray.
        itemTxt.setTextColor(Color.parseColor(position == selected ? "#60b93d" : "#434343"));
        return convertView;
    }
}
