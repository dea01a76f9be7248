/*
 * Data holder for one category: its code, name, default flag and a three-level tree of search
 * conditions. Condition1 holds Condition2 entries, which hold Condition3 entries, and each of the
 * first two levels stores its choice as an index into its child list.
 */
package com.almelia.yidudao.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 活动分类, with its three-level tree of search conditions. Each level keeps the index of its
 * chosen child in "selected".
 */
public class ActivityCategory extends Entity {

    private String categoryCode;
    private String categoryName;
    /**
     * 1 = default category.
     */
    private int isDefault;
    /**
     * Created empty and exposed by a getter with no setter, so the tree is filled in place through
     * the returned list.
     */
    private List<Condition1> cond1Lst = new ArrayList<Condition1>();

    /**
     * 条件1: optType 1 picks one cond2, optType 2 picks one cond3 of every cond2.
     */
    @SuppressWarnings("serial")
    public class Condition1 implements Serializable {
        public String code;
        public String name;
        public int optType;
        /**
         * Index into cond2Lst; starts at 0, the first entry.
         */
        public int selected;
        public List<Condition2> cond2Lst = new ArrayList<Condition2>();
    }

    @SuppressWarnings("serial")
    public class Condition2 implements Serializable {
        public String code;
        public String name;
        /**
         * Index into cond3Lst; starts at 0, the first entry.
         */
        public int selected;
        public List<Condition3> cond3Lst = new ArrayList<Condition3>();
    }

    @SuppressWarnings("serial")
    public class Condition3 implements Serializable {
        public String code;
        public String name;
        public int isDefault;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public List<Condition1> getCond1Lst() {
        return cond1Lst;
    }
}
