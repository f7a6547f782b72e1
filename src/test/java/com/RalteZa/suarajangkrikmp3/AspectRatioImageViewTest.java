/*
 * Checks how AspectRatioImageView sizes itself around a 200 by 100 drawable under exact measure
 * specs. The result depends on which dimensions the adjust attribute names, and on an ancestor
 * with the id the view is given. Each case builds a new view from attributes and reads back its
 * measured size.
 */
package com.RalteZa.suarajangkrikmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The adjust attribute is left out when null. ancestorId always names the about id, but only
     * the last case attaches the view to a parent with that id.
     */
    private AspectRatioImageView view(String adjust, String ratio) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (adjust != null) {
            builder.addAttribute(R.attr.adjust, adjust);
        }
        AttributeSet attrs = builder
                .addAttribute(R.attr.ancestorId, "@id/about")
                .addAttribute(R.attr.horizontalRatio, ratio)
                .addAttribute(R.attr.verticalRatio, ratio)
                .build();
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
        // A ShapeDrawable with a set intrinsic size gives a 2:1 image without any bitmap.
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        v.setImageDrawable(d);
        return v;
    }

    /**
     * Both specs are EXACTLY, so any size other than w by h comes from the view overriding its own
     * measurement.
     */
    private static int[] measure(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        return new int[]{v.getMeasuredWidth(), v.getMeasuredHeight()};
    }

    @Test
    public void keepsDrawableAspectRatioAsAttributesSay() {
        // With width|height at 300 by 300, the width stays 300 and the height follows the 2:1
        // drawable, giving 150.
        assertEquals(300, measure(view("width|height", "1"), 300, 300)[0]);
        assertEquals(150, measure(view("width|height", "1"), 300, 300)[1]);
        // With only width adjusted, the width of 300 gives a height of 150 even though 500 was
        // offered.
        assertEquals(150, measure(view("width", "1"), 300, 500)[1]);
        // With only height adjusted, the height of 300 gives a width of 600, beyond the 300
        // offered.
        assertEquals(600, measure(view("height", "1"), 300, 300)[0]);
        // With no adjust attribute, the exact height of 500 is kept.
        assertEquals(500, measure(view(null, "1"), 300, 500)[1]);

        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.about);
        // The layout params fix the ancestor at 400 by 400 without laying it out.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView limited = view("width|height", "0.5");
        ancestor.addView(limited);
        // With ratios of 0.5 and the 400 by 400 ancestor, the view comes out 200 by 100 instead of
        // the 300 by 150 the first case gave: half the ancestor's width, and the 2:1 shape for the
        // height.
        int[] size = measure(limited, 300, 300);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);
    }
}
