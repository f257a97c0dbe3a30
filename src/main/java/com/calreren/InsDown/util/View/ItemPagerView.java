/*
 * A full-size pager page for one local media file, with a share button and, for videos, a play
 * icon. setCurrect inflates item_pageview and attaches this view as the share button's click
 * listener. setData then stores the file and loads it through the shared image loader; for .mp4
 * names it also shows the video icon and attaches the same listener to it. onClick handles both
 * buttons by view id and builds an ACTION_VIEW or ACTION_SEND intent from mFile, so setData must
 * run before either button is tapped. Two private helpers look up video thumbnails in MediaStore.
 */
package com.calreren.InsDown.util.View;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.calreren.InsDown.R;
import com.calreren.InsDown.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ItemPagerView extends LinearLayout implements View.OnClickListener {

  AQuery aq;
  Context mContext;
  File mFile;

  public ItemPagerView(Context context) {
    super(context);
    setCurrect(context);
  }

  public ItemPagerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setCurrect(context);
  }

  public ItemPagerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setCurrect(context);
  }

  public void setCurrect(Context c) {
    mContext = c;
    inflate(mContext, R.layout.item_pageview, this);
    aq = new AQuery(this);
    findViewById(R.id.share).setOnClickListener(this);
  }

  public void setData(File f) {

    mFile = f;
    File workfile = f;

    // A directory leaves the image and icon untouched here; only regular files are loaded.
    findViewById(R.id.image).setTag(mFile.getName());

    if (workfile.isFile()) {
      if (workfile.getName().contains(".mp4")) {
        findViewById(R.id.videoicon).setVisibility(VISIBLE);
        findViewById(R.id.videoicon).setOnClickListener(this);

      } else {
        findViewById(R.id.videoicon).setVisibility(GONE);
      }

      ImageLoader imageLoader = ImageLoader.getInstance();
      // No DisplayImageOptions are passed, so the loader's default options apply.
      imageLoader.displayImage("file://" + workfile.getAbsolutePath(), (ImageView) findViewById(R.id.image));

    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.videoicon: {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          // mFile comes from the last setData; any failure to start the activity, such as no app
          // handling video, is caught and shown as a toast.
          intent.setDataAndType(Uri.fromFile(mFile), "video/*");
          getContext().startActivity(intent);
        } catch (Exception e) {
          Toast.makeText(getContext(), getContext().getString(R.string.share_error), Toast.LENGTH_SHORT).show();
        }
        break;
      }
      case R.id.share: {
        try {
          Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
          // The MIME type is chosen by the same ".mp4" substring test used in setData; every other
          // file is sent as image/jpg.
          if (mFile.getName().contains(".mp4")) {
            shareIntent.setType("video/*");

          } else shareIntent.setType("image/jpg");

          shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
          // The chooser lets the user pick the target app; the file goes out as a file Uri in
          // EXTRA_STREAM.
          getContext().startActivity(Intent.createChooser(shareIntent, "미디어를 공유하세요 공유하세요"));
        } catch (Exception e) {
          Toast.makeText(getContext(), getContext().getString(R.string.share_error), Toast.LENGTH_SHORT).show();
        }
        break;
      }
    }
  }

  /**
   * Finds the video's MediaStore id by matching its absolute path against the DATA column, then
   * queries the thumbnails table by VIDEO_ID for the thumbnail file path. It returns null when
   * either query finds no row; any exception is logged, and null is returned.
   */
  private String ImageViewSetThumbnail(String String_absolutePath) {
    String thumnailPath = null;

    try {
      Uri newUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      String[] proj = {MediaStore.Video.Media._ID};
      String selection = MediaStore.Video.Media.DATA + "=?";
      String[] selArgs = {String_absolutePath};
      Cursor mCursor = getContext().getContentResolver().query(newUri, proj, selection, selArgs,
          null);
      if (!mCursor.moveToFirst()) {
        thumnailPath = null;
      } else {
        String id = mCursor.getString(0);
        // Requests the MINI_KIND thumbnail bitmap for this id before the thumbnail path is
        // queried.
        getBitmap(Long.valueOf(id));
        Uri tempUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
        String[] proj1 = {MediaStore.Video.Thumbnails.DATA};
        String selection1 = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
        String[] selArgs1 = {id};
        Cursor mCursor1 = getContext().getContentResolver().query(tempUri, proj1, selection1, selArgs1,
            null);
        if (!mCursor1.moveToFirst()) {
          thumnailPath = null;
        } else {
          thumnailPath = mCursor1.getString(0);
          if (mCursor1 != null) {
            mCursor1.close();
          }
        }
      }

    } catch (Exception e) {
      Log.exception(e);
    }
    return thumnailPath;
  }


  /**
   * Asks MediaStore for the MINI_KIND thumbnail of the given video id; an inSampleSize of 1
   * decodes it without downscaling.
   */
  private Bitmap getBitmap(long id) {

    ContentResolver crThumb = getContext().getContentResolver();
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MINI_KIND, options);
    return curThumb;
  }


}
