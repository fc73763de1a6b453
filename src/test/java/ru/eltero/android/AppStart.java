package ru.eltero.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: runs the app from the manifest's launcher (SplashActivity) through its first-run walk
 * to MainActivity and its map page against the server replacement, prints the texts of the screen it reaches and saves
 * a PNG of it as target/start-screen.png. Not a test: the test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (String step : AppHarness.walkFirstRun(splash, true)) System.out.println("first-run step: " + step);
        MainActivity main = AppHarness.waitForMain(splash);
        // On a first run the map page stays hidden until the timer's first pass opens the first-run help page;
        // the user then goes to the map by the toolbar's map item.
        if (AppHarness.runUntil(() -> main.flContent.getVisibility() == View.VISIBLE, 20000)) {
            System.out.println("first-run page: " + main.getSupportActionBar().getTitle());
            main.findViewById(R.id.action_map).performClick();
        }
        if (!AppHarness.runUntil(() -> main.flMap.isShown(), 20000)) System.out.println("The map page did not show");
        AppHarness.idle(1000);

        View root = main.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(root);
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen picture: " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No picture: the native graphics did not load on this machine (" + e + ")");
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
