package com.norbelix.Houceine_Eljassmi;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void aWideDrawableMeasuredIn300PixelsIs300By150() {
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
}
