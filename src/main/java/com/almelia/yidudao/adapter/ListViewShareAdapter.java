/*
 * Binds Share entries to rows showing the case title, a circular author portrait, an intro, the
 * participant count and optional tip text. Rows are recycled through a ListItemView holder in the
 * view's tag, so each bind sets every widget, including visibility, again. Portraits are loaded
 * through a BitmapManager whose default is the same icon shown when no usable URL exists.
 * getListShareData exposes the backing list.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Share;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.StringUtils;

import java.util.List;

public class ListViewShareAdapter extends BaseAdapter {

    private Context context; //运行上下文
    private List<Share> listItems; //信息集合
    private LayoutInflater listContainer; //视图容器
    private int itemViewResource; //子项布局ID

    private BitmapManager bmpManager;
    private Bitmap defBitmap;

    /**
     * Returns the adapter's own list object, not a copy, so adding to it changes what the adapter
     * shows once the ListView is told the data changed.
     */
    public List<Share> getListShareData(){
        return listItems;
    }
    public class ListItemView { //自定义控件集合


        public TextView shareTitle;
        public ImageView portrait;
        public TextView docIntro;
        public TextView partNum;
        public ImageView verticalCutline;
        public TextView tipInfo;
    }

    /**
     * 实例化Adapter
     * @param context
     * @param data
     * @param resource
     */
    public ListViewShareAdapter(Context context, List<Share> data,int resource) {
        // The default icon is decoded once and used twice: as the manager's default and as the
        // portrait when a row has no URL.
        this.context = context;
        this.listContainer = LayoutInflater.from(context);
        this.itemViewResource = resource;
        this.listItems = data;
        defBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.my_default_icon);
        this.bmpManager =  new BitmapManager(defBitmap);
    }


    public int getCount(){
        return listItems.size();
    }

    public Object getItem(int arg0){
        return null;
    }

    public long getItemId(int arg0){
        return 0;
    }

    /**
     * ListView Item设置
     */
    public View getView(int position, View convertView, ViewGroup parent){
        //自定义视图
        ListItemView  listItemView = null;

        // A holder is created only for a newly inflated row, and recycled rows get theirs back
        // from the tag.
        if (convertView == null) {
            //获取list_item布局文件的视图
            convertView = listContainer.inflate(this.itemViewResource, null);

            listItemView = new ListItemView();
            //获取控件对象
            listItemView.shareTitle = (TextView)convertView.findViewById(R.id.share_title);
            listItemView.portrait = (ImageView)convertView.findViewById(R.id.share_user_portrait);
            listItemView.docIntro = (TextView)convertView.findViewById(R.id.doc_intro);
            listItemView.partNum = (TextView)convertView.findViewById(R.id.part_num);
            listItemView.verticalCutline = (ImageView)convertView.findViewById(R.id.vertical_cutline);
            listItemView.tipInfo = (TextView)convertView.findViewById(R.id.tip_info);
            //设置控件集到convertView
            convertView.setTag(listItemView);
        }else {
            listItemView = (ListItemView)convertView.getTag();
        }
        Share sh = listItems.get(position);
        listItemView.shareTitle.setText(sh.getCaseTitle());
        // Leaves the Share on the title view for click handlers.
        listItemView.shareTitle.setTag(sh);
        // An empty URL, or one whose text ends in "null", shows the default icon directly. The
        // else branch loads a circular bitmap. Setting the portrait in both branches stops a
        // recycled row from keeping the previous portrait.
        if(StringUtils.isEmpty(sh.getDocImgUrl()) || sh.getDocImgUrl().endsWith("null")){
            listItemView.portrait.setImageBitmap(defBitmap);
        }else{
            bmpManager.loadCircleBitmap(sh.getDocImgUrl(),listItemView.portrait);
        }
        listItemView.docIntro.setText(sh.getDocIntroduce());
        // Shown as "参与 " followed by the visitor count, for example "参与 12".
        listItemView.partNum.setText("参与 "+sh.getVisitorCount());
        // The divider and tip are shown together only when tip text exists. Both branches set
        // visibility because a recycled row may still hold the previous row's state.
        if(!StringUtils.isEmpty(sh.getTipInfo())){
            listItemView.verticalCutline.setVisibility(View.VISIBLE);
            listItemView.tipInfo.setVisibility(View.VISIBLE);
            listItemView.tipInfo.setText(sh.getTipInfo());
        }else{
            listItemView.verticalCutline.setVisibility(View.GONE);
            listItemView.tipInfo.setVisibility(View.GONE);
        }

        return convertView;
    }



}
