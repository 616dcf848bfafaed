/*
 * Checks that AspectRatioImageView sizes one side from the other by the drawable's intrinsic
 * proportions, whichever aspect flags are given. It also checks that a ratio of a named ancestor
 * caps the side the other is sized from. Each test builds the view from a Robolectric attribute
 * set, measures it, and compares the measured sizes.
 */
package com.norbelix.Houceine_Eljassmi;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the framework, so the view can be inflated from a built attribute set and
 * measured without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void aWideDrawableMeasuredIn300PixelsIs300By150() {
        // Both flag sets must give the same result. The exact width of 300 is kept, and the height
        // is 300 × 100 / 200 = 150, which fits under the AT_MOST limit of 300.
        for (String flags : new String[]{"heightFromWidth", "heightFromWidth|widthFromHeight"}) {
            AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                    Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build());
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(200);
            drawable.setIntrinsicHeight(100);
            view.setImageDrawable(drawable);
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
            assertEquals(300, view.getMeasuredWidth());
            assertEquals(150, view.getMeasuredHeight());
        }
    }

    @Test
    public void aSideCappedByAnAncestorSizesTheOtherSide() {
        // Half of a 400 px ancestor caps the side the other is sized from at 200 px.
        Object[][] cases = {{"heightFromWidth", R.attr.aspectWidthRatio, 200, 100}, {"widthFromHeight", R.attr.aspectHeightRatio, 100, 200}};
        // Each row gives the flags, the ratio attribute, and the drawable's width and height.
        // Those sizes are also the expected measured sizes, because a 200 px capped side keeps the
        // other side at half or double.
        for (Object[] capped : cases) {
            FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
            // The id lets "@android:id/content" in aspectRatioParentId resolve to this 400 px
            // ancestor.
            ancestor.setId(android.R.id.content);
            ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
            AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                    Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, (String) capped[0])
                            .addAttribute(R.attr.aspectRatioParentId, "@android:id/content")
                            .addAttribute((Integer) capped[1], "0.5").build());
            ancestor.addView(view);
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth((Integer) capped[2]);
            drawable.setIntrinsicHeight((Integer) capped[3]);
            view.setImageDrawable(drawable);
            // Both sides are asked to be exactly 300, yet the assertions expect the capped sizes.
            // For heightFromWidth that is 200 × 100, and for widthFromHeight it is 100 × 200.
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            assertEquals((String) capped[0], capped[2], view.getMeasuredWidth());
            assertEquals((String) capped[0], capped[3], view.getMeasuredHeight());
        }
    }
}
