/*
 * A LinearLayout that reads the canvas's maximum bitmap width and height on its first draw and
 * stores them in TextureLimits' static fields. It records them only if that canvas is hardware
 * accelerated on API 14 or later, and after that first draw it stops drawing.
 */
package com.velsafen.sira.nabawiya;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, LinearLayout may skip onDraw entirely, and the limits would never be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The maximum-bitmap-size getters on Canvas need API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }

        //Note: We only need this set to true once and that's from the onDraw method
        setWillNotDraw(true);
    }
}
