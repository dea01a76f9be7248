package com.almelia.yidudao.common;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片：路径与缩略图按下标一一对应
 */
public class BitmapContainer {

    public static int MAXPIC = 0;
    public static int currBitmapCnt = 0;
    public static List<Bitmap> bmpLst = new ArrayList<Bitmap>();
    public static List<String> selectPicPathLst = new ArrayList<String>();

    public static void init(int maxPic) {
        MAXPIC = maxPic;
        currBitmapCnt = 0;
        bmpLst.clear();
        selectPicPathLst.clear();
    }
}
