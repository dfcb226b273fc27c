/*
 * Measures an AspectRatioImageView built from attributes, as inflation would pass them, showing a
 * 100x50 drawable with a 2:1 ratio, and checks the size it reports. view() sets the sides to
 * adjust and a cap of half the width and a quarter of the height of the ancestor with id content.
 * ancestor() builds that ancestor with a frame between, so the view must look past its direct
 * parent to find it. The cases cover both sides adjusted inside the cap, a cap taken from a
 * measured rather than fixed ancestor, one side following the other with no ancestor, and the cap
 * cutting the side the spec fixes.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The view as inflated from XML, showing a 100x50 drawable, capped at half the width and a quarter of the height of @android:id/content. */
    private AspectRatioImageView view(String adjust) {
        // The values are strings as in XML; the ratios parse as 0.5 and 0.25, and parentId is a
        // resource reference.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /** Puts the view inside a frame inside the ancestor the view names. */
    private FrameLayout ancestor(AspectRatioImageView view, LayoutParams params) {
        FrameLayout ancestor = new FrameLayout(context);
        // The id must be the one parentId names; tests that skip ancestor() get no cap at all.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(params);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(view);
        ancestor.addView(frame);
        return ancestor;
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void fitsTheDrawableInsideTheAncestorFraction() {
        AspectRatioImageView view = view("height|width");
        // The returned ancestor isn't needed here: its fixed 400x800 layout params alone give the
        // cap.
        ancestor(view, new LayoutParams(400, 800));

        // AT_MOST 1000 is looser than the cap, so the cap and the ratio decide the size.
        view.measure(atMost(1000), atMost(1000));

        // Capped at 200x200 (400 * 0.5, 800 * 0.25); a 2:1 drawable fits as 200x100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void ancestorWithoutFixedSizeCapsByItsMeasuredSize() {
        AspectRatioImageView view = view("height|width");
        FrameLayout ancestor = ancestor(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The ancestor is measured first, and with MATCH_PARENT params the cap comes from this
        // measured 600x160 size.
        ancestor.measure(exactly(600), exactly(160));

        view.measure(atMost(1000), atMost(1000));

        // Capped at 300x40: the height limits, so 80x40.
        assertEquals(80, view.getMeasuredWidth());
        assertEquals(40, view.getMeasuredHeight());
    }

    @Test
    public void oneAdjustedSideFollowsTheOther() {
        AspectRatioImageView height = view("height");
        // The width is fixed at 300 and the height follows the 2:1 ratio: 300 / 2 = 150.
        height.measure(exactly(300), atMost(1000));
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        AspectRatioImageView width = view("width");
        // The height is fixed at 100 and the width follows: 100 * 2 = 200.
        width.measure(atMost(1000), exactly(100));
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());
    }

    @Test
    public void theAncestorFractionCapsTheGivenSideToo() {
        AspectRatioImageView height = view("height");
        ancestor(height, new LayoutParams(400, 800));
        height.measure(exactly(300), atMost(1000));
        // The width is capped at 200 (400 * 0.5), so the view is 200 wide and 100 high.
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());

        AspectRatioImageView width = view("width");
        ancestor(width, new LayoutParams(400, 800));
        // The spec asks for a height of 300, above the 200 cap.
        width.measure(atMost(1000), exactly(300));
        // The height is capped at 200 (800 * 0.25), and the width follows it.
        assertEquals(400, width.getMeasuredWidth());
        // The following width of 400 (200 * 2) stays, although it is above the 200 width cap.
        assertEquals(200, width.getMeasuredHeight());
    }
}
