/*
 * Measures an image view from its drawable's intrinsic size. Padding is removed from the spec
 * sizes, and the space is optionally capped by a named ancestor's size scaled by width and height
 * ratios. One or both dimensions are then derived so that the drawable keeps its aspect ratio, and
 * the result is passed to ImageView as exact specs. All settings are read once, in the
 * constructor, and are final.
 */
package com.RalteZa.suarajangkrikmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An <code>ImageView</code> that can automatically adjust width/height to maintain image aspect ratio. The image can also be constrained by a parent view.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attribute indices: 0 adjust flags, 1 parent id, 2 width ratio, 3 height ratio
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The first attribute is a bit mask: 1 enables adjustWidth and 2 enables adjustHeight, so
        // 3 enables both; the default 0 leaves measuring entirely to ImageView.
        adjustWidth = (a.getInt(0, 0) & 1) == 1;
        adjustHeight = (a.getInt(0, 0) & 2) == 2;
        // A parent id of -1 means no ancestor cap. Both ratios default to 1.
        parentId = a.getResourceId(1, -1);
        widthRatio = a.getFloat(2, 1f);
        heightRatio = a.getFloat(3, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        int padWidth = getPaddingLeft() + getPaddingRight();
        int padHeight = getPaddingTop() + getPaddingBottom();

        // Only the spec size less padding is used; the spec mode is not consulted here.
        double constrainedWidth = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
        double constrainedHeight = MeasureSpec.getSize(heightMeasureSpec) - padHeight;

        // The ancestor is looked up only when an id is set and at least one ratio differs from 1;
        // with both ratios at 1, no cap is applied.
        if (parentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            View parent = (View) getParent();
            // Walks up the hierarchy and stops at the first ancestor with the id. If none matches,
            // the loop ends at a null parent with no cap.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double parentWidth = -1, parentHeight = -1;
                        // A fixed positive layout width is used directly. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's last
                        // measured width. Example: lp.width 400, widthRatio 0.5 and padding 20
                        // give a cap of 180.
                        if (lp.width > 0) {
                            parentWidth = lp.width * widthRatio;
                            parentWidth -= padWidth;
                        } else {
                            parentWidth = parent.getMeasuredWidth() * widthRatio;
                            parentWidth -= padWidth;
                        }
                        if (lp.height > 0) {
                            parentHeight = lp.height * heightRatio;
                            parentHeight -= padHeight;
                        } else {
                            parentHeight = parent.getMeasuredHeight() * heightRatio;
                            parentHeight -= padHeight;
                        }

                        // Caps can only shrink the space, never grow it. A non-positive cap, such
                        // as one from a measured size of 0, is ignored.
                        if (parentHeight > 0) {
                            if (constrainedHeight > parentHeight) {
                                constrainedHeight = parentHeight;
                            }
                        }
                        if (parentWidth > 0) {
                            if (constrainedWidth > parentWidth) {
                                constrainedWidth = parentWidth;
                            }
                        }
                    }
                    break;
                }

                parent = (View) parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                if (dw > 0 && dh > 0) {
                    // Takes the smaller scale so the drawable fits inside both limits. Example:
                    // with 300x300 space and a 200x100 drawable, the scale is min(1.5, 3) = 1.5,
                    // giving 300x150.
                    double scale = Math.min(Math.abs(constrainedWidth / dw), Math.abs(constrainedHeight / dh));

                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because the specs include it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (dw * scale + 0.5)) + padWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) (dh * scale + 0.5)) + padHeight,
                            MeasureSpec.EXACTLY));
                } else {
                    // A drawable without a positive intrinsic size, such as one that reports -1,
                    // leaves measuring to ImageView.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double dw = d.getIntrinsicWidth();
                if (dw > 0) {
                    double dh = d.getIntrinsicHeight();
                    // The width spec is kept and the height becomes constrainedWidth * dh / dw.
                    // Example: width 300 with a 200x100 drawable gives height 150, plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (constrainedWidth * dh / dw + 0.5)) + padHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    double dw = d.getIntrinsicWidth();
                    // The mirror case keeps the height spec. Example: height 150 with a 200x100
                    // drawable gives width 300, plus padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (dw * constrainedHeight / dh + 0.5)) + padWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
