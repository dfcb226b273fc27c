/*
 * Checks how MaxTextureSizeLinearLayout reads the bitmap limits of the canvas it is drawn on. The
 * layout sits inside a measured and laid-out window and is drawn on a fake hardware-accelerated
 * canvas or a plain one. The limits are written to static fields of TextureSize, so every test
 * resets them first. After its first hardware draw the layout sets itself not to draw, so later
 * draws record nothing.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxTextureSizeLinearLayoutTest {

    /** A canvas as a hardware-accelerated window hands out, with its own bitmap limits. */
    private static class HardwareCanvas extends Canvas {
        HardwareCanvas() {
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    private MaxTextureSizeLinearLayout layout;

    private FrameLayout window;

    @Before
    public void setUp() {
        // The static fields carry over between tests, so they start at zero to show what each draw
        // records.
        TextureSize.maxWidth = 0;
        TextureSize.maxHeight = 0;
        layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        window = new FrameLayout(RuntimeEnvironment.getApplication());
        window.addView(layout);
        // Measuring and laying out at 100 by 100 gives the layout a size, so window.draw reaches
        // it.
        int spec = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY);
        window.measure(spec, spec);
        window.layout(0, 0, 100, 100);
    }

    @Test
    public void firstHardwareDrawRecordsTheMaximumBitmapSizeThenStopsDrawing() {
        window.draw(new HardwareCanvas());
        assertEquals(4096, TextureSize.maxWidth);
        assertEquals(2048, TextureSize.maxHeight);

        // Only the width is cleared: if the second draw recorded anything it would be 4096 again,
        // not 0.
        TextureSize.maxWidth = 0;
        window.draw(new HardwareCanvas());
        assertTrue(layout.willNotDraw());
        assertEquals(0, TextureSize.maxWidth);
    }

    @Test
    public void softwareCanvasRecordsNothing() {
        window.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureSize.maxWidth);
        assertEquals(0, TextureSize.maxHeight);
    }
}
