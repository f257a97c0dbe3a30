package com.calreren.InsDown.Model;

/**
 * One cell of a list: a file or history entry (TYPE_ITEM) or the share row (TYPE_SHARE).
 */
public class MyRecyclerItem {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SHARE = 1;

    /**
     * For TYPE_ITEM gallery cells this holds a File; PhotoView casts it to File.
     */
    int type;
    Object data;

    public MyRecyclerItem(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
