/*
 * Starts each screen under Robolectric with native graphics, prints its title and row titles, and
 * saves a PNG of its window under target/screens, named after the class. Both screens share one
 * AppHarness, which try-with-resources closes when the test ends.
 */
package com.norbelix.Houceine_Eljassmi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's way to start each screen: it comes up in Robolectric with the example hosts served
 * on loopback, prints its title and rows, and is saved as target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreens {

    /**
     * settle runs pending work before the rows are counted and the decor view is drawn into an
     * ARGB_8888 bitmap of the view's own size.
     */
    private static void show(AppHarness harness, Class<? extends Activity> type) throws Exception {
        Activity screen = harness.start(type);
        harness.settle();
        int rows = AppHarness.rows(screen).getAdapter().getItemCount();
        System.out.println(type.getSimpleName() + ": " + screen.getTitle());
        for (int row = 0; row < rows; row++) {
            System.out.println("  " + AppHarness.rowText(screen, row, R.id.row_title));
        }
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens", type.getSimpleName() + ".png");
        // The directory is created on first use. The assertion fails if it neither exists nor can
        // be made.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    @Test
    public void showBothScreens() throws Exception {
        try (AppHarness harness = new AppHarness()) {
            show(harness, Audio570024.class);
            show(harness, Audio570049.class);
        }
    }
}
