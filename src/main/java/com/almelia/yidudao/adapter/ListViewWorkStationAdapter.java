/*
 * Lays a flat list of WorkStationBean modules out two per row. setList pairs them into
 * WorkStationAdapterBean rows, and getItemViewType picks a two-cell layout for full rows and a
 * one-cell bottom layout for the last row when the module count is odd. getView builds or recycles
 * the row, gives it a fixed height derived from the screen width, and hands it to setItem to fill
 * the cells. Tapping a cell passes its module to the WorkstationOnclik listener, which is read at
 * tap time, so setWorkstationOnclik may be called before or after rows are shown.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.WorkStationAdapterBean;
import com.almelia.yidudao.bean.WorkStationBean;
import com.almelia.yidudao.common.DisplayUtil;
import com.almelia.yidudao.common.imageloader.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ListViewWorkStationAdapter extends BaseAdapter {

	private Context context;	
	private LayoutInflater listContainer;	
	/**
	 * Rows, each holding a left module and, except possibly the last, a right one.
	 */
	private List<WorkStationAdapterBean> listItems = new ArrayList<>();
	private WorkstationOnclik workstationOnclik;

	private static final int TYPE_NORMALP = 1;	
	private static final int TYPE_BUTTOM= 2;
	private int mHeight;
	/**
	 * Number of modules, not rows, from the last setList; its parity decides whether the last row
	 * uses the bottom layout.
	 */
	private int mCount;

	public ListViewWorkStationAdapter(Context context) {
		this.context = context;	
		this.listContainer = LayoutInflater.from(this.context);	
		// Row height is a third of the screen width after subtracting 30dp. With a width of 1080
		// px and 30dp converting to 90 px, rows are (1080 - 90) / 3 = 330 px high.
		mHeight = ( DisplayUtil.getWidth(context) - DisplayUtil.dip2px(context,30f))/3;
	}


	public void setData(List<WorkStationBean> data) {
		// A null list is replaced by an empty one so setList never receives null;
		// notifyDataSetChanged then redraws the list.
		setList(data == null ? new ArrayList<>() : data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// With 5 modules there are 3 rows and mCount is odd, so position 2 gets TYPE_BUTTOM and
		// positions 0 and 1 get TYPE_NORMALP; with 4 modules every row is normal.
		int count = getCount();
		// 判断是否为最后一个
		return mCount % 2 != 0 && position == count - 1 ? TYPE_BUTTOM : TYPE_NORMALP;
	}

	@Override
	public int getViewTypeCount() {
		// The types are 1 and 2, so the list keeps a recycled row of each layout apart.
		return TYPE_BUTTOM + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WorkStationAdapterBean bean = listItems.get(position);
		int type = getItemViewType(position);
		ListItemView listItemView =null;
		// The list recycles views per view type, so a non-null convertView matches this row's type
		// and its tag holds the views that type needs.
		if (convertView == null) {
			listItemView = new ListItemView();
			if(type == TYPE_NORMALP){
				convertView = listContainer.inflate(R.layout.list_workstation_normal_item, null);

				listItemView.leftRL = (RelativeLayout) convertView.findViewById(R.id.left_rl);
				listItemView.leftBg = (ImageView) convertView.findViewById(R.id.item_left_bg);
				listItemView.leftIcon = (ImageView) convertView.findViewById(R.id.item_left_icon);
				listItemView.leftName = (TextView) convertView.findViewById(R.id.item_left_name);
				listItemView.leftUnread = (TextView) convertView.findViewById(R.id.item_left_unread);

				listItemView.rightRL = (RelativeLayout) convertView.findViewById(R.id.right_rl);
				listItemView.rightBg = (ImageView) convertView.findViewById(R.id.item_right_bg);
				listItemView.rightIcon = (ImageView) convertView.findViewById(R.id.item_right_icon);
				listItemView.rightName = (TextView) convertView.findViewById(R.id.item_right_name);
				listItemView.rightUnread = (TextView) convertView.findViewById(R.id.item_right_unread);
			} else {
				convertView = listContainer.inflate(R.layout.list_workstation_bottom_item, null);
				listItemView.leftRL = (RelativeLayout) convertView.findViewById(R.id.left_rl);
				listItemView.leftBg = (ImageView) convertView.findViewById(R.id.item_left_bg);
				listItemView.leftIcon = (ImageView) convertView.findViewById(R.id.item_left_icon);
				listItemView.leftName = (TextView) convertView.findViewById(R.id.item_left_name);
				listItemView.leftUnread = (TextView) convertView.findViewById(R.id.item_left_unread);
			}
			// Inflating with a null parent drops the root's layout parameters, so the row is given
			// AbsListView parameters here, full width and mHeight tall.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
			convertView.setLayoutParams(layoutParams);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		setItem(bean, listItemView, type);
		return convertView;
	}

	/**
	 * Fills the left cell from getLeftWS and, for normal rows only, the right cell from
	 * getRightWS; a null bean leaves the row as it was.
	 */
	private void setItem(final WorkStationAdapterBean bean, ListItemView listItemView, int type) {
		if(bean != null){
			final WorkStationBean leftBean = bean.getLeftWS();
			if(leftBean != null){
				listItemView.leftName.setText(leftBean.getModuleName());
				//item背景color
				GlideImageLoader.display(context,listItemView.leftBg,leftBean.getBackgroudImg()
						, R.color.workstation_gray,R.color.workstation_gray);
				//item icon
				GlideImageLoader.display(context,listItemView.leftIcon,leftBean.getIcon()
						,R.color.workstation_gray,R.color.workstation_gray);
				// The badge shows the count only when it is above zero and is hidden with GONE
				// otherwise, which also resets a badge left by a recycled row.
				if(leftBean.getUnread() > 0){
					listItemView.leftUnread.setVisibility(View.VISIBLE);
					listItemView.leftUnread.setText(""+leftBean.getUnread());
				}else{
					listItemView.leftUnread.setVisibility(View.GONE);
				}
			}
			// A new listener is set on every bind, so a recycled cell reports the module of its
			// current row.
			listItemView.leftRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(workstationOnclik != null){
						workstationOnclik.OnClick(leftBean);
					}
				}
			});

			final WorkStationBean rightBean = bean.getRightWS();
			if(rightBean != null){
				// Bottom rows have no right-hand views, so the right module is bound only for
				// normal rows.
				if(type == TYPE_NORMALP){
					listItemView.rightName.setText(rightBean.getModuleName());
					//item背景color
					GlideImageLoader.display(context,listItemView.rightBg,rightBean.getBackgroudImg()
							, R.color.workstation_gray,R.color.workstation_gray);
					//item icon
					GlideImageLoader.display(context,listItemView.rightIcon,rightBean.getIcon()
							,R.color.workstation_gray,R.color.workstation_gray);
					if(rightBean.getUnread() > 0){
						listItemView.rightUnread.setVisibility(View.VISIBLE);
						listItemView.rightUnread.setText(""+rightBean.getUnread());
					}else{
						listItemView.rightUnread.setVisibility(View.GONE);
					}
					listItemView.rightRL.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(workstationOnclik != null){
								workstationOnclik.OnClick(rightBean);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Pairs modules by index: row i takes module 2i on the left and module 2i+1 on the right when
	 * it exists. With 5 modules, itemNum is ceil(5 / 2.0) = 3 and row 2 gets only module 4.
	 */
	private void setList(List<WorkStationBean> data) {
		if(data == null || data.size() == 0){
			return;
		}
		if(listItems == null){
			listItems = new ArrayList<>();
		}
		listItems.clear();
		int orix = data.size();
		int itemNum = (int)Math.ceil(orix/2.00);
		mCount = data.size();
		for(int i = 0; i<itemNum; i++){
			WorkStationAdapterBean bean = new WorkStationAdapterBean();
			bean.setLeftWS(data.get(i*2));
			if((i*2+1)<mCount){
				bean.setRightWS(data.get(i*2+1));
			}
			listItems.add(bean);
		}
	}

	public void setWorkstationOnclik(WorkstationOnclik workstationOnclik) {
		this.workstationOnclik = workstationOnclik;
	}

	/**
	 * Callback for a tapped cell; it receives the module shown in that cell.
	 */
	public interface WorkstationOnclik {
		void OnClick(WorkStationBean workStation);
	}

	/**
	 * Views of one row; the right-hand fields stay null for rows built from the bottom layout.
	 */
	static class ListItemView{
		private RelativeLayout leftRL;
		private ImageView leftBg;
		private ImageView leftIcon;
		private TextView leftName;
		private TextView leftUnread;

		private RelativeLayout rightRL;
		private ImageView rightBg;
		private ImageView rightIcon;
		private TextView rightName;
		private TextView rightUnread;
	}
}
