/*
 * Runs with native graphics at a fixed 400 by 700 dp configuration, so the window has a real size
 * and draws real pixels. The screen class is looked up by name inside this test's own package and
 * taken through its full lifecycle. The TestHost is created before the activity starts and run
 * once after setup, before the window is read.
 */
package com.bribera.nadadering.arenaofvalor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens a screen as a user does (-Dscreen=Audio4450xx, Audio445034 by default), writes
 * a picture of its window to target/<screen>.png (e.g. target/Audio445034.png) and prints the
 * rows it lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class OpenScreen {
    @Test
    public void open() throws Exception {
        String screen = System.getProperty("screen", "Audio445034");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        TestHost host = new TestHost();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.run();
        View window = activity.getWindow().getDecorView();
        // The window's size comes from the qualifiers above; ARGB_8888 keeps full colour and alpha
        // for the PNG.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist, because FileOutputStream does not create
        // directories.
        File file = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getTitle() + " (" + file + ")");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Prints only the rows the RecyclerView has laid out as children, which may be fewer than
        // the adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
    }
}
