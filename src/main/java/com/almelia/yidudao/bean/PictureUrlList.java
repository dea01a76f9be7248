package com.almelia.yidudao.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Pictures for the picture viewer: each entry is {thumbUrl, originalUrl}, shown from beginPosition.
 */
public class PictureUrlList extends Entity {

    private List<String[]> images = new ArrayList<String[]>();
    private int beginPosition;

    public List<String[]> getImages() {
        return images;
    }

    public int getListCount() {
        return images.size();
    }

    public int getBeginPosition() {
        return beginPosition;
    }

    public void setBeginPostion(int beginPosition) {
        this.beginPosition = beginPosition;
    }
}
