/*
 * Adapter that renders ActivityEle items in a ListView using the view-holder pattern: a row is
 * inflated once, its child views are cached in a ListItemView tag, and recycled rows reuse that
 * cache. Each getView call rewrites every field from the item at that position, including
 * visibility flags and the start-time label, so nothing carries over from the row's previous item.
 * Thumbnails go through a BitmapManager created with the default picture as its placeholder.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.ActivityEle;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.StringUtils;

import java.util.List;

public class ListViewActivityAdapter extends BaseAdapter{
    private Context context;//运行上下文
    private List<ActivityEle> listItems;//数据集合
    private LayoutInflater listContainer;//视图容器
    private BitmapManager bmpManager;

    public ListViewActivityAdapter(Context context, List<ActivityEle> data){
        this.context = context;			//设置上下文
        listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
        listItems = data;
        // The default picture is decoded once here and handed to BitmapManager, instead of once
        // per row.
        bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.activity_default_pic));

    }

    @Override
    public int getCount() {
        return listItems.size();//返回数组的长度
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView  listItemView = null;

        if (convertView == null) {
            convertView = listContainer.inflate(R.layout.activity_listitem, null);

            listItemView = new ListItemView();
            // The row's layouts are made non-focusable so they do not take the touch, and the
            // ListView's item click still fires.
            convertView.findViewById(R.id.activity_listitem_lay).setFocusable(false);
            convertView.findViewById(R.id.activity_listitem_content_lay).setFocusable(false);
            //获取控件对象
            listItemView.new_flag = (TextView)convertView.findViewById(R.id.new_flag);
            listItemView.activity_title = (TextView)convertView.findViewById(R.id.activity_title);
            listItemView.activity_pic = (ImageView)convertView.findViewById(R.id.activity_pic);
            listItemView.activity_clock = (TextView)convertView.findViewById(R.id.activity_clock);
            listItemView.activity_address = (TextView)convertView.findViewById(R.id.activity_address);
            listItemView.activity_type = (TextView)convertView.findViewById(R.id.activity_type);
            listItemView.finish_day = (TextView)convertView.findViewById(R.id.finish_day);
            listItemView.finish_day_suffix = (TextView)convertView.findViewById(R.id.finish_day_suffix);
            listItemView.browse_num = (TextView)convertView.findViewById(R.id.browse_num);
            listItemView.download_num = (TextView)convertView.findViewById(R.id.download_num);
            listItemView.video_flag = (ImageView)convertView.findViewById(R.id.video_flag);
            listItemView.document_flag = (ImageView)convertView.findViewById(R.id.document_flag);

            //设置控件集到convertView
            convertView.setTag(listItemView);

        }else {
            listItemView = (ListItemView)convertView.getTag();
        }

        //设置文字和图片
        ActivityEle actEle= listItems.get(position);

        // A read flag of 0 shows the new marker; any other value hides it.
        if (actEle.getReadFlag()==0) {
            listItemView.new_flag.setVisibility(View.VISIBLE);
        } else {
            listItemView.new_flag.setVisibility(View.GONE);
        }

        listItemView.activity_title.setText(actEle.getActTitle());
        // The title view carries the item itself as its tag, so code holding that view can get
        // back to the ActivityEle.
        listItemView.activity_title.setTag(actEle);

        // Rows without a thumbnail URL set the default image directly; otherwise BitmapManager
        // loads the URL into the recycled ImageView.
        if (StringUtils.isEmpty(actEle.getThumbnailImgUrl())){
            listItemView.activity_pic.setImageResource(R.drawable.activity_default_pic);
        } else{
            bmpManager.loadBitmap(actEle.getThumbnailImgUrl(),listItemView.activity_pic);
        }
        listItemView.activity_clock.setText(actEle.getTimeDesc());
        listItemView.activity_address.setText(actEle.getAddress());
        listItemView.activity_type.setText(actEle.getActType());
        int startHours=actEle.getStartHours();
        int endHours=actEle.getEndHours();
        // Start-time label: above 24 hours it shows whole days by integer division, so 50 hours
        // gives 2 with the days suffix. From 1 to 24 hours it shows the hours, so exactly 24 shows
        // 24. When start hours are 0 or less, positive end hours show started and anything else
        // shows ended, with the number cleared.
        if(startHours>24){
            listItemView.finish_day.setText(""+startHours/24);
            listItemView.finish_day_suffix.setText("天开始");
        }else if (startHours>0) {
            listItemView.finish_day.setText(startHours + "");
            listItemView.finish_day_suffix.setText("小时开始");
        } else if (endHours>0){
            listItemView.finish_day.setText("");
            listItemView.finish_day_suffix.setText("已开始");
        } else {
            listItemView.finish_day.setText("");
            listItemView.finish_day_suffix.setText("已结束");
        }
        // Concatenating with "" turns the counts into text; TextView.setText(int) would instead
        // look up a string resource.
        listItemView.browse_num.setText(actEle.getBrowseCount()+"");
        listItemView.download_num.setText(actEle.getDownloadCount()+"");
        // The video and document icons show only when their flag equals 1.
        if (actEle.getVideoFlag()==1) {
            listItemView.video_flag.setVisibility(View.VISIBLE);
        } else {
            listItemView.video_flag.setVisibility(View.GONE);
        }
        if (actEle.getDocumentFlag()==1){
            listItemView.document_flag.setVisibility(View.VISIBLE);
        } else {
            listItemView.document_flag.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Cached child views of one row, stored as that row's tag.
     */
    static class ListItemView{
        public TextView new_flag;                        //活动新标
        public TextView activity_title;            //活动标题
        public ImageView activity_pic;                    //活动主图
        public TextView activity_clock;                   //活动时间
        public TextView activity_address;              //活动地址
        public TextView activity_type;                  //活动类型
        public TextView finish_day;                           //开始时剩余天数
        public TextView finish_day_suffix;                    //开始后缀
        public TextView browse_num;                     //浏览人数
        public TextView download_num;                   //下载次数
        public ImageView video_flag;                      //视频标志
        public ImageView document_flag;                   //文档标志
    }

}
