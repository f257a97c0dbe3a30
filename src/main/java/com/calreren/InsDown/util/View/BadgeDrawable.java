/*
 * Draws a text count as a filled circle in the top-right corner of its bounds. setBadgeCount
 * reuses the badge already in a LayerDrawable's ic_badge layer, or makes one, then sets its text
 * and puts it back into that layer. draw does nothing while the text is empty.
 */
package com.calreren.InsDown.util.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.calreren.InsDown.R;

/**
 * A count in a red circle at the top right of an icon.
 */
public class BadgeDrawable extends Drawable {
    private final Paint mBadgePaint;
    private final Paint mTextPaint;
    private final Rect mTextRect = new Rect();
    /**
     * Starts empty, so a new badge draws nothing until setBadgeCount gives it text. HistoryTest
     * reads this field by reflection, so its name matters.
     */
    private String mCount = "";

    public BadgeDrawable(Context context) {
        float textSize = 10 * context.getResources().getDisplayMetrics().scaledDensity;
        mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBadgePaint.setColor(0xFFD32F2F);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Puts the count into the badge layer of the icon.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, String count) {
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        BadgeDrawable badge = reuse instanceof BadgeDrawable ? (BadgeDrawable) reuse : new BadgeDrawable(context);
        badge.mCount = count;
        badge.invalidateSelf();
        // mutate keeps the change from reaching other drawables that share the icon's state.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mCount.length() == 0) return;
        Rect bounds = getBounds();
        // A third of the longer side: for 48 x 48 bounds at the origin the radius is 16 and the
        // centre is (32, 16), so the circle touches the top and right edges.
        float radius = Math.max(bounds.width(), bounds.height()) / 3f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, mBadgePaint);
        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTextRect);
        // drawText treats y as the baseline; adding half the measured text height moves the text
        // down so it sits near the circle's centre.
        canvas.drawText(mCount, centerX, centerY + mTextRect.height() / 2f, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
