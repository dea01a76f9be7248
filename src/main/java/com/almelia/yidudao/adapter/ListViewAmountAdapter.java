/*
 * Adapter that lists Amount records with the view-holder pattern: it inflates the layout resource
 * given to the constructor once per row and caches the row's three text views in a tag. Each
 * getView binds the title, time and amount from the item at that position and tags the title view
 * with the Amount.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Amount;

import java.util.List;

public class ListViewAmountAdapter extends BaseAdapter{
    private Context context;                        //运行上下文
    private List<Amount> listItems;    //数据集合
    private LayoutInflater listContainer;           //视图容器
    private int itemViewResource;                   //自定义项视图源

    /**
     * The layout passed as resource must contain score_award_hint, award_date and award_score,
     * because getView looks them up by those ids.
     */
    public ListViewAmountAdapter(Context context, List<Amount> data,int resource){
        this.context = context;			//设置上下文
        listContainer = LayoutInflater.from(this.context);	//创建视图容器并设置上下文
        this.itemViewResource = resource;
        this.listItems = data;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * ListView Item设置
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //动态生成界面
        ListItemView  listItemView = null;

        // Only new rows are inflated and looked up; recycled rows go straight to the cached
        // holder.
        if (convertView == null) {
            //获取list_item布局文件的视图
            convertView = listContainer.inflate(this.itemViewResource, null);
            listItemView = new ListItemView();
            //获取控件对象
            listItemView.score_award_hint = (TextView)convertView.findViewById(R.id.score_award_hint);
            listItemView.award_date = (TextView)convertView.findViewById(R.id.award_date);
            listItemView.award_score = (TextView)convertView.findViewById(R.id.award_score);
            //设置控件集到convertView
            convertView.setTag(listItemView);

        }else {
            listItemView = (ListItemView)convertView.getTag();
        }

        //设置文字
        Amount amnt= listItems.get(position);
        listItemView.score_award_hint.setText(amnt.getTitle());
        listItemView.award_date.setText(amnt.getTime());
        listItemView.award_score.setText(amnt.getAmount());
        // The Amount is kept on the title view, so code that reaches the row through that view can
        // read the record.
        listItemView.score_award_hint.setTag(amnt);

        return convertView;
    }

    static class ListItemView{				//自定义控件集合
        public TextView score_award_hint;           //标题
        public TextView award_date;                  //时间
        public TextView award_score;                 //积分奖励
    }

}
