/*
 * A list row for one download-history entry held as an InstaData. setData shows the thumbnail URL
 * through AQuery, along with the original URL, name and download date. setDownloadStatus shows or
 * hides an overlay text that reports download progress or failure. Delete mode works as in the
 * gallery cell: showDeleteMode toggles the checkbox, and setCheck keeps the checkbox and its
 * highlight background in step.
 */
package com.calreren.InsDown.util.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calreren.InsDown.Model.InstaData;
import com.calreren.InsDown.R;

public class ItemHistory extends LinearLayout {
  AQuery aq;
  Context mContext;
  InstaData mData;


  public ItemHistory(Context context) {
    super(context);
    setCurrect(context);
  }

  public ItemHistory(Context context, AttributeSet attrs) {
    super(context, attrs);
    setCurrect(context);
  }

  public ItemHistory(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setCurrect(context);
  }

  public void setCurrect(Context c) {
    mContext = c;
    inflate(mContext, R.layout.item_history, this);
    aq = new AQuery(this);
  }

  public void setData(Object object) {
    if (object instanceof InstaData) {
      // An equal InstaData returns early; an argument that is not InstaData leaves mData as it
      // was, and the fields below are redrawn from it.
      if (object.equals(mData)) return;
      mData = (InstaData) object;
    }

    // The two true flags ask AQuery to cache the image in memory and in its file cache.
    aq.id(R.id.thumb).image(mData.getThumbnailUrl(), true, true);

    aq.id(R.id.originalurl).text(mData.origianl);
    aq.id(R.id.blogname).text(mData.name);
    aq.id(R.id.date).text(mData.getDownloadReadDate());

  }

  public void showDeleteMode(boolean isDelete) {
    if (isDelete) {
      findViewById(R.id.checkbox).setVisibility(VISIBLE);
    } else {
      findViewById(R.id.checkbox).setVisibility(View.GONE);
      findViewById(R.id.checkbackground).setVisibility(View.GONE);
    }
  }

  public boolean getCheck() {
    return ((CheckBox) findViewById(R.id.checkbox)).isChecked();
  }

  public boolean setCheck(boolean isChecked) {
    CheckBox box = ((CheckBox) findViewById(R.id.checkbox));
    box.setChecked(isChecked);
    if (isChecked) {
      findViewById(R.id.checkbackground).setVisibility(VISIBLE);
    } else {
      findViewById(R.id.checkbackground).setVisibility(View.GONE);
    }

    return box.isChecked();
  }

  // 1: downloaded, -1: downloading, otherwise: failed
  public void setDownloadStatus(int status){
    // Only status 1 hides the overlay; both other cases reuse the same TextView with different
    // strings.
    if (status == 1){
      findViewById(R.id.notdownload).setVisibility(View.GONE);
    }else {
      findViewById(R.id.notdownload).setVisibility(View.VISIBLE);
      if (status == -1){
        ((TextView)findViewById(R.id.notdownload)).setText(getContext().getString(R.string.reqeust_downloading));
      }else {
        ((TextView)findViewById(R.id.notdownload)).setText(getContext().getString(R.string.download_failed));
      }

    }
  }
}
