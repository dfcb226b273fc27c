package com.brirotec.touba;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that records the maximum bitmap size of a hardware-accelerated canvas the first time it is drawn,
 * then stops drawing itself.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    /**
     * setWillNotDraw(false) is required for onDraw to run on a LinearLayout that has no
     * background.
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // getMaximumBitmapWidth and getMaximumBitmapHeight need API 14. The limits are only
        // recorded from a hardware-accelerated canvas.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            if (canvas.isHardwareAccelerated()) {
                TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
                TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // After the first draw onDraw is skipped, so the sizes are recorded only once.
        setWillNotDraw(true);
    }
}
