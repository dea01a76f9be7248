/*
 * One income record with an id, title, time and amount, each exposed through a plain getter and
 * setter pair.
 */
package com.almelia.yidudao.bean;

/**
 * 收入记录
 */
public class Amount extends Entity {

    private long amountId;
    private String title;
    /**
     * Time is kept as text, so no date parsing happens here.
     */
    private String time;
    /**
     * Kept as text: it goes straight into TextView.setText.
     */
    private String amount;

    public long getAmountId() {
        return amountId;
    }

    public void setAmountId(long amountId) {
        this.amountId = amountId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
