package com.norbelix.Houceine_Eljassmi;

import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void starts() throws Exception {
        try (AppHarness h = new AppHarness()) {
            Audio570024 a = Robolectric.buildActivity(Audio570024.class).setup().get();
            RecyclerView list = a.findViewById(R.id.recycler);
            h.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            System.out.println("TITLE " + a.getTitle() + " rows " + list.getAdapter().getItemCount());
            list.measure(1080, 1920); list.layout(0,0,1080,1920);
            for (int i = 0; i < list.getChildCount(); i++) System.out.println(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
    }
}
