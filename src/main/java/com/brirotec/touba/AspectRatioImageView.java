/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, with the room it may
 * use optionally limited to a fraction of a chosen ancestor's size. The constructor reads two
 * adjust flags, an ancestor id and two ratios from styled attributes. onMeasure then takes the
 * content size from the incoming specs and applies the ancestor cap. It derives the dependent
 * dimension from the drawable and hands exact specs to the base measure. When no drawable, flag or
 * intrinsic size applies, it falls back to the base measure.
 */
package com.brirotec.touba;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;

    private final boolean adjustWidth;

    /**
     * Resource id of the ancestor used for the cap; -1 means no cap.
     */
    private final int parentId;

    /**
     * Fraction of the ancestor's height; defaults to 1.0, and the cap is applied only when at
     * least one ratio differs from 1.0.
     */
    private final double heightRatio;

    private final double widthRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The first attribute is a bit mask: bit 1 enables height adjustment, bit 2 width
        // adjustment, so a value of 3 enables both and selects the fit-inside branch.
        this.adjustHeight = (array.getInt(0, 0) & 1) == 1;
        this.adjustWidth = ((array.getInt(0, 0) & 2) == 2);
        this.parentId = array.getResourceId(2, -1);
        this.widthRatio = array.getFloat(3, 1.0f);
        this.heightRatio = array.getFloat(1, 1.0f);
        // Every value is read into final fields before recycling, because the TypedArray must not
        // be used after recycle.
        array.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        double height;
        double width;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double maxWidth = -1;
        double maxHeight = -1;
        // Width and height are content sizes, with padding removed, and padding is added back when
        // building the final specs.
        width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the available size to a fraction of the size of the ancestor with the given id
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the view hierarchy until the parent is no longer a View, and stops at the
            // first ancestor whose id matches.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View parentView = (View) parent;
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {

                        // Only a positive layout size is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                        // measured size. Example: width 600, ratio 0.5 and padding 20 give a max
                        // width of 280.
                        if (params.width > 0) {
                            maxWidth = params.width * widthRatio - paddingWidth;
                        } else {
                            maxWidth = parentView.getMeasuredWidth() * widthRatio - paddingWidth;
                        }

                        if (params.height > 0) {
                            maxHeight = params.height * heightRatio - paddingHeight;
                        } else {
                            maxHeight = parentView.getMeasuredHeight() * heightRatio - paddingHeight;
                        }

                    }
                    // The search ends at the first id match even without layout params, leaving
                    // both maxima at -1 and so no cap.
                    break;
                }
            }

            // The cap can only shrink the available size, never enlarge it.
            if (maxWidth > 0 && width > maxWidth) {
                width = maxWidth;
            }

            if (maxHeight > 0 && height > maxHeight) {
                height = maxHeight;
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (this.adjustHeight && this.adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they skip this branch and fall
                // through to the default measure.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Fit the drawable inside the available space, keeping its aspect ratio
                    double widthScale = Math.abs(width / intrinsicWidth);
                    double heightScale = Math.abs(height / intrinsicHeight);
                    // Example: 300x200 of space and a 600x200 drawable give scales 0.5 and 1.0, so
                    // the scale is 0.5 and the result is 300x100 plus padding. Adding 0.5 before
                    // the int cast rounds to the nearest pixel.
                    double scale = Math.min(widthScale, heightScale);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                    return;
                }

            } else if (this.adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();

                    // Width stays as given unless capped, and height follows the drawable's ratio. Example: width
                    // 200 with a 400x300 drawable gives height 150.
                    height = width * intrinsicHeight / intrinsicWidth;

                    // The width becomes an exact spec only if the cap made it smaller than the
                    // incoming size; otherwise the original spec and its mode are passed through.
                    super.onMeasure(
                            width < sizeWidth - paddingWidth
                                    ? MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth, MeasureSpec.EXACTLY)
                                    : widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                    return;
                }
            } else if (this.adjustWidth) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();

                    // Example: height 100 with a 400x300 drawable gives a width of 133.33, which
                    // rounds to 133.
                    width = height * intrinsicWidth / intrinsicHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            height < sizeHeight - paddingHeight
                                    ? MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                                    : heightMeasureSpec
                    );
                    return;
                }
            }
        }

        // Reached with no drawable, with neither flag set, or when the drawable lacks the needed
        // intrinsic size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
