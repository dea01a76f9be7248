package com.almelia.yidudao.bean;

/**
 * 实体基类: the id every bean shares.
 */
public abstract class Entity extends Base {

    protected long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
