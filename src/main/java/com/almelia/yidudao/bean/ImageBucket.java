/*
 * Plain holder grouping a list of image items under one bucket name, with a separate count.
 */
package com.almelia.yidudao.bean;

import java.util.List;

public class ImageBucket 
{
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
