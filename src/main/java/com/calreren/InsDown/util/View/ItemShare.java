/*
 * A view that only inflates the item_share layout into itself and keeps an AQuery bound to it; it
 * has no data binding of its own.
 */
package com.calreren.InsDown.util.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.calreren.InsDown.R;

public class ItemShare extends LinearLayout {
  AQuery aq;
  Context mContext;


  public ItemShare(Context context) {
    super(context);
    setCurrect(context);
  }

  public ItemShare(Context context, AttributeSet attrs) {
    super(context, attrs);
    setCurrect(context);
  }

  public ItemShare(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setCurrect(context);
  }

  /**
   * Every constructor calls this once to inflate item_share and create an AQuery bound to this
   * view.
   */
  public void setCurrect(Context context) {
    mContext = context;
    inflate(mContext, R.layout.item_share, this);
    aq = new AQuery(this);

  }
}
