/*
 * A gallery cell that shows one local file or folder as a thumbnail and can switch into a
 * checkbox-based delete mode. Each constructor calls setCurrect to inflate the layout, so the
 * child views exist before setData or the check methods look them up. setData resets the overlays,
 * then shows a folder's name with its entry count and uses one of its files as the picture, loaded
 * through the shared Universal Image Loader instance. showDeleteMode and setCheck work together:
 * the first shows or hides the checkbox, and the second sets its state and the matching highlight
 * background.
 */
package com.calreren.InsDown.util.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calreren.InsDown.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ItemGallay extends LinearLayout {
  AQuery aq;
  Context mContext;
  File mFile;


  public ItemGallay(Context context) {
    super(context);
    setCurrect(context);
  }

  public ItemGallay(Context context, AttributeSet attrs) {
    super(context, attrs);
    setCurrect(context);
  }

  public ItemGallay(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setCurrect(context);
  }

  /**
   * Inflates item_recycler as children of this layout; every findViewById in this class depends on
   * this having run first.
   */
  public void setCurrect(Context c) {
    mContext = c;
    inflate(mContext, R.layout.item_recycler, this);
    aq = new AQuery(this);


  }

  public void setData(File f) {
    // Skips rebinding when the same file is passed again; f must be non-null because equals is
    // called on it.
    if (f.equals(mFile)) return;
    mFile = f;

    findViewById(R.id.thumb).setTag(mFile.getName());
    // Resets the video icon and folder overlay left by any earlier binding before they are decided
    // again below.
    findViewById(R.id.videoicon).setVisibility(GONE);

    findViewById(R.id.folderinfo).setVisibility(GONE);
    findViewById(R.id.folderinfo).setSelected(false);


    // for a folder, show its entry count and use the last file in it as the thumbnail
    File workfile = f;
    if (f.isDirectory()) {
      final File[] files = f.listFiles();

      findViewById(R.id.folderinfo).setVisibility(VISIBLE);
      int count = 0;
      if (files.length > 0) {
        for (int i = 0; i < files.length; i++) {
          // Entries whose names start with "folder_info" are not counted, e.g. a.jpg, b.mp4,
          // folder_info.txt gives "(2)".
          if (!files[i].getName().startsWith("folder_info"))
            count++;
        }
      }
      ((TextView) findViewById(R.id.foldername)).setText(f.getName() + " (" + count + ")" );
      if (files.length > 0) {
        for (int i = 0; i < files.length; i++) {
          // Each regular file overwrites workfile, so the last file in listFiles order becomes the
          // thumbnail; subfolders are skipped, and with no files workfile stays the folder itself.
          if (files[i].isFile()) {
            workfile = files[i];
          }
        }
      }
    }


    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.rect) // resource or drawable
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .build();

    ImageLoader imageLoader = ImageLoader.getInstance();
    imageLoader.displayImage("file://" + workfile.getAbsolutePath(), (ImageView) findViewById(R.id.thumb), options);

    // A substring match, so any name containing ".mp4" gets the video icon.
    if (workfile.getName().contains(".mp4")) findViewById(R.id.videoicon).setVisibility(VISIBLE);
  }

  /**
   * Entering delete mode shows only the checkbox; the highlight background appears later through
   * setCheck(true), while leaving hides both.
   */
  public void showDeleteMode(boolean isDelete) {
    if (isDelete) {
      findViewById(R.id.checkbox).setVisibility(VISIBLE);
    } else {
      findViewById(R.id.checkbox).setVisibility(GONE);
      findViewById(R.id.checkbackground).setVisibility(GONE);

    }
  }

  public boolean getCheck(){
    return ((CheckBox)findViewById(R.id.checkbox)).isChecked();
  }

  public boolean setCheck(boolean isChecked) {
    CheckBox box = ((CheckBox) findViewById(R.id.checkbox));
    box.setChecked(isChecked);
    if (isChecked) {
      findViewById(R.id.checkbackground).setVisibility(VISIBLE);
    } else {
      findViewById(R.id.checkbackground).setVisibility(GONE);
    }

    return box.isChecked();
  }

}
