/*
 * Generic list adapter that leaves binding to subclasses: getView picks a layout, gets a
 * ViewHolder for it and passes the holder, item and position to the abstract convert. An optional
 * MultiItemTypeSupportListener, set after construction, supplies view types, the type count and
 * per-position layout ids; without it every row uses the constructor's layout.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter
{
	protected Context mContext;
	protected List<T> mDatas;
	protected LayoutInflater mInflater;
	protected MultiItemTypeSupportListener multiItemSupportListener;

	public void setMultiItemTypeSupportListener(MultiItemTypeSupportListener multiItemSupportListener){
		this.multiItemSupportListener = multiItemSupportListener;
	}

	@Override
	public int getItemViewType(int position){
		if(multiItemSupportListener!=null){
			return multiItemSupportListener.getItemViewType(position);
		}else{
			return super.getItemViewType(position);
		}
	}
	@Override
	public int getViewTypeCount(){
		if(multiItemSupportListener!=null){
			return multiItemSupportListener.getViewTypeCount();
		}else{
			return super.getViewTypeCount();
		}
	}

	protected final int mItemLayoutId;
	private T[] dataArray = null;

	public CommonAdapter(Context context,int itemLayoutId,List<T> data1)
	{
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.mDatas = data1;
		this.mItemLayoutId = itemLayoutId;
	}

	/**
	 * getItemViewType must return values from 0 to getViewTypeCount minus 1, as Android's adapter
	 * view recycling requires.
	 */
	public interface MultiItemTypeSupportListener{
		public int getItemViewType(int position) ;

		public int getViewTypeCount() ;

		public int getLayoutId(int position);

	}


	@Override
	public int getCount()
	{
		return mDatas!=null?mDatas.size():dataArray.length;
	}

	@Override
	public T getItem(int position)
	{
		return mDatas!=null?mDatas.get(position):dataArray[position];
	}

	@Override
	public long getItemId(int position)
	{
		// With a listener, the item id is the row's layout resource id, which getView casts back
		// to int to choose the layout; otherwise the id is the position.
		return multiItemSupportListener!=null?multiItemSupportListener.getLayoutId(position):position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int layoutId = multiItemSupportListener!=null?(int)getItemId(position):mItemLayoutId;
		final ViewHolder viewHolder = getViewHolder(position, convertView,
				parent,  layoutId);
		convert(viewHolder, getItem(position),position);
		return viewHolder.getConvertView();

	}
	private ViewHolder getViewHolder(int position, View convertView,
									 ViewGroup parent,  int layoutId) {
		return ViewHolder.get(mContext, convertView, parent, layoutId,
				position);
	}
	/**
	 * Subclasses fill the holder's views for the item here. It runs on every getView, including
	 * for recycled rows, so each view must be set every time.
	 */
	public abstract void convert(ViewHolder helper, T item,int position);

}
