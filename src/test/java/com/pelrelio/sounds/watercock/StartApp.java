/*
 * Starts the app's main activity through Host, prints the toolbar title, each visible row's title
 * and description, and the now-playing title. It then draws the whole window into a bitmap and
 * writes that out as a PNG. NATIVE graphics mode makes the Canvas drawing produce real pixels, not
 * a blank bitmap.
 */
package com.pelrelio.sounds.watercock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (see the README): launches Audio624035 as its user would, prints what the
 * screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = Host.start();
        Audio624035 activity = host.launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so rows outside the visible
        // area are not printed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.item_title) + " - "
                    + text(row, R.id.item_description));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));

        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out by launch, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // exist for the stream to open.
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + file.getAbsolutePath());
        host.close();
    }

    /**
     * The cast is unchecked, so each id passed here must name a TextView inside the given view.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
