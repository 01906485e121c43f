/*
 * Starts the Activity named by the "screen" system property in this package, prints what it shows
 * and saves a screenshot; nothing is asserted. It prints the title and each row that
 * ScreenHost.rows returns, walks the music controls if the layout has them, then draws the decor
 * view into a bitmap written as target/screenshots/NAME.png.
 */
package com.tordenor.nct127chainmvsong;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen under Robolectric, the way the launcher does, and shows what it shows:
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio314260 (or Audio314290, Audio314306).
 * Prints title, rows and control states, and writes target/screenshots/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio314260");
        // A name with no class in this package makes Class.forName throw, and a class that is not
        // an Activity fails at asSubclass.
        Activity screen = new ScreenHost().start(
                Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));

        System.out.println("Screen: " + name + "\nTitle: " + screen.getTitle());
        int index = 0;
        for (String row : ScreenHost.rows(screen)) {
            System.out.println("Row " + index++ + ": " + row);
        }
        View controls = screen.findViewById(R.id.music_controls);
        if (controls != null) {
            System.out.println("Music controls:");
            printControls(controls);
        }

        View decor = screen.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out at this point.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printControls(View view) {
        // Only leaf views with an id are printed. A group is descended into even when it has an
        // id, and a leaf without an id is skipped. A ProgressBar at 40 of 100 ends its line with
        // ", 40/100".
        if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            StringBuilder line = new StringBuilder("  ")
                    .append(view.getResources().getResourceEntryName(view.getId()))
                    .append(view.getVisibility() == View.VISIBLE ? " shown" : " hidden")
                    .append(view.isEnabled() ? ", enabled" : ", disabled");
            if (view instanceof TextView) {
                line.append(", \"").append(((TextView) view).getText()).append('"');
            } else if (view instanceof ProgressBar) {
                line.append(", ").append(((ProgressBar) view).getProgress())
                        .append('/').append(((ProgressBar) view).getMax());
            }
            System.out.println(line);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printControls(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
