/*
 * Filters a fixed list of strings by keyword and shows the matches with the keyword highlighted.
 * matchData starts as a copy of the full list and setKeyWords rebuilds it. getCount and getView
 * read only matchData, so the visible rows follow the last keyword set. Rows are inflated from the
 * given layout, which must contain android.R.id.text1.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almelia.yidudao.common.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 以列表方式自定义显示代码表
 */
public class ListViewCodeListAdapter extends BaseAdapter {
    private Context context;                         //运行上下文
    private List<String> listData;               //系统代码表全集
    /**
     * Current filter result; getCount and getView index into this list, not into listData.
     */
    private List<String> matchData = new ArrayList<String>();       //匹配到的结果集
    private LayoutInflater listContainer;           //视图容器
    private int itemViewResource;                   //自定义项视图源
    private String keyWords;

    public ListViewCodeListAdapter(Context context, List<String> data,int resource){
        this.context = context;			//设置上下文
        listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
        this.listData=data;
        matchData.addAll(listData);
        this.itemViewResource=resource;
    }

    @Override
    public int getCount() {
        return matchData.size();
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
     * Keeps the entries that contain the keyword as a case-sensitive substring, in their original
     * order; a keyword that StringUtils.isEmpty accepts restores the full list. No change
     * notification is sent here, so the ListView redraws only after notifyDataSetChanged.
     */
    public void setKeyWords(String keyWord){
        this.keyWords=keyWord;
        this.matchData.clear();
        if (StringUtils.isEmpty(keyWords)) {
            matchData.addAll(listData);
        } else {
            for (Iterator<String> i=listData.iterator();i.hasNext();){
                String entry = i.next();
                if(entry.indexOf(keyWords)>=0){
                    matchData.add(entry);
                }
            }
        }
    }

    /**
     * ListView Item设置
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //自定义视图
        ListItemView  listItemView = null;
        if (convertView != null) {
            listItemView = (ListItemView)convertView.getTag();
        } else {
            //获取list_item布局文件的视图
            convertView = listContainer.inflate(this.itemViewResource, null);
            listItemView = new ListItemView();
            //获取控件对象
            listItemView.titleTxt = (TextView)convertView.findViewById(android.R.id.text1);
            // Text size and colour are set once at inflation, and recycled rows keep them.
            listItemView.titleTxt.setTextSize(16);
            listItemView.titleTxt.setTextColor(Color.parseColor("#636363"));

            //设置控件集到convertView
            convertView.setTag(listItemView);
        }

        //设置文字，高亮匹配的关键字
        String value= matchData.get(position);
        if (!StringUtils.isEmpty(keyWords)) {
            int index = value.indexOf(keyWords);
            if (index<0){
                listItemView.titleTxt.setText(value);
            } else {
                // Only the first occurrence is wrapped in a font tag; for example, the value abcbc
                // with keyword bc becomes a<font ...>bc</font>bc before Html.fromHtml renders it.
                String newValue = value.substring(0,index) + "<font color= '#86c76c' type='bold'>" + keyWords + "</font>" + value.substring(index+keyWords.length());
                listItemView.titleTxt.setText(Html.fromHtml(newValue));
            }
        } else {
            listItemView.titleTxt.setText(value);
        }

        return convertView;
    }
    
    static class ListItemView{				//自定义控件集合
        public TextView titleTxt;           //标题
    }

}
