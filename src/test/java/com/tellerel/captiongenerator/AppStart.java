/*
 * Runs the real start-up path under Robolectric and leaves two outputs for a person to read: the
 * visible texts on standard output, and a PNG of the whole window. Native graphics mode makes
 * drawing produce real pixels, and the qualifiers fix the screen's size and density.
 */
package com.tellerel.captiongenerator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric is the app's host here. Launches SplashScreenActivity, follows it to
 * MainActivity, waits for Home's captions, prints the screen's texts and saves target/screen.png.
 * Run: mvn -q test -Dtest=AppStart -Dstubs.data=stubs/data
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Marks the network as connected first, so that start-up takes its online path.
        AppHost.online();
        MainActivity activity = AppHost.launch().get();
        // Waits for rows that are laid out, not just for an adapter, so the picture and the text
        // dump include Home's captions.
        AppHost.idleUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            return list != null && list.getAdapter() != null && list.getChildCount() > 0;
        });
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(root);
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false for any view under a hidden parent, so a hidden subtree is skipped
        // whole, and empty texts print nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
