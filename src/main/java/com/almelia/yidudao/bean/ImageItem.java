/*
 * Serializable holder for one image's thumbnail path, full path, id and a selection flag that
 * starts false.
 */
package com.almelia.yidudao.bean;

import java.io.Serializable;

public class ImageItem  implements Serializable
{
	public String thumbnailPath;
	public String imagePath;
	public String imageId;
	public boolean isSelected = false;
}
