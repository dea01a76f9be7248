/*
 * Binds Score entries to rows of a caller-supplied layout, showing the title, the time and the
 * credits. Inflated rows keep a ListItemView holder in their tag, and recycled rows reuse it, so
 * each bind only sets the text.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Score;

import java.util.List;

public class ListViewScoreAdapter extends BaseAdapter {
    private Context context; // 运行上下文
    private List<Score> listItems; // 信息集合
    private LayoutInflater listContainer; // 视图容器
    private int itemViewResource; // 子项布局ID


    static class ListItemView { // 自定义控件集合

        public TextView score_award_hint;
        public TextView award_date;
        public TextView award_score;

    }

    /**
     * 实例化Adapter
     *
     * @param context
     * @param data
     * @param resource
     */
    public ListViewScoreAdapter(Context context, List<Score> data,
                                int resource) {
        // The caller's list is kept by reference, so the row count follows any change the caller
        // makes to it.
        this.context = context;
        this.listContainer = LayoutInflater.from(this.context);// 创建视图容器并设置上下文
        this.itemViewResource = resource;
        this.listItems = data;
    }

    public int getCount() {
        return listItems.size();
    }

    public Object getItem(int arg0) {
        // getItem returns null and getItemId returns 0 for every position. The bound Score is
        // instead stored on the title view's tag.
        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * ListView 加载 item
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // 自定义视图
        ListItemView listItemView = null;

        // The lookups run only for newly inflated rows, and a recycled convertView gives its
        // stored holder back.
        if (convertView == null) {
            // 获取list_item布局文件的视图
            convertView = listContainer.inflate(this.itemViewResource, null);

            listItemView = new ListItemView();
            // 获取控件对象
            listItemView.score_award_hint = (TextView) convertView.findViewById(R.id.score_award_hint);
            listItemView.award_date = (TextView) convertView.findViewById(R.id.award_date);
            listItemView.award_score = (TextView) convertView.findViewById(R.id.award_score);
            // 设置控件集到convertView
            convertView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) convertView.getTag();
        }

        Score sc = listItems.get(position);

        // All three texts are set on every bind, so a recycled row shows none of its previous
        // entry.
        listItemView.score_award_hint.setText(sc.getTitle());
        listItemView.award_date.setText(sc.getTime());
        listItemView.award_score.setText(sc.getCredits());

        // Puts the Score on the view for click handlers to read.
        listItemView.score_award_hint.setTag(sc);


        return convertView;
    }

}
