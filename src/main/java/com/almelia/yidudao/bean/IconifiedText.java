/*
 * Holds one row of a file list: a name, a size text and a time text shown beside an icon, plus a
 * flag saying whether the row can be selected. compareTo orders items by their name strings, so
 * sorting a list of these orders the rows alphabetically by name.
 */
package com.almelia.yidudao.bean;

import android.graphics.drawable.Drawable;

public class IconifiedText implements Comparable<IconifiedText>
{
	/*FileItem Layout
	 *  ___________     __________    ______________
	 * | Icon Name |  /  File size  | Modify time  |
	 * ------------     ----------    --------------
	 */
	private String mTxtName = "";
	private String mTxtSize = "";
	private String mTxtTime = "";
	private Drawable mIcon = null;
	/**
	 * Starts true for every new item, and the constructor leaves it alone; only setSelectable
	 * changes it.
	 */
	private boolean mSelectable = true;

	// Constructor
	public IconifiedText(String strName, String strSize, String strTime,
			Drawable rs)
	{
		mTxtName = strName;
		mTxtSize = strSize;
		mTxtTime = strTime;
		mIcon = rs;
	}

	public boolean isSelectable()
	{
		return mSelectable;
	}

	public void setSelectable(boolean selectable)
	{
		mSelectable = selectable;
	}

	public String getName()
	{
		return mTxtName;
	}

	public void setName(String _name)
	{
		mTxtName = _name;
	}
	
	public String getSize()
	{
		return mTxtSize;
	}

	public void setSize(String _size)
	{
		mTxtSize = _size;
	}
	
	public String getTime()
	{
		return mTxtTime;
	}

	public void setTime(String _time)
	{
		mTxtTime = _time;
	}
	
	public void setIcon(Drawable icon)
	{
		mIcon = icon;
	}

	public Drawable getIcon()
	{
		return mIcon;
	}

	public int compareTo(IconifiedText other)
	{
		// Only this item's name is checked: a null own name throws IllegalArgumentException, while
		// the other item's name must be non-null for String.compareTo to succeed.
		if (this.mTxtName != null)
			return this.mTxtName.compareTo(other.getName());
		else
			throw new IllegalArgumentException();
	}
}
