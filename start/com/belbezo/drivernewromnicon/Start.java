/*
 * Native graphics mode makes drawing the window into a bitmap produce real pixels. The call sign
 * is read from the first driver in the server state rather than fixed. After reaching the map the
 * test just lets the app run, then prints the visible texts under map_parent before saving the
 * picture.
 */
package com.belbezo.drivernewromnicon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: SplashScreen, login with the first call sign
 * of the stand-in's data file, then the map screen polling for a few seconds. Prints what the
 * screen shows and saves it as screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppRun {

    @Test
    public void start() throws Exception {
        // Taking the first driver's call sign keeps the login valid for whatever data the server
        // was started with.
        String indicativ = server.state.getJSONArray("drivers").getJSONObject(0).getString("indicativ");
        RegisterActivity register = follow(Robolectric.buildActivity(SplashScreen.class).setup().get(), RegisterActivity.class);
        ((EditText) register.findViewById(R.id.field)).setText(indicativ);
        register.findViewById(R.id.send).performClick();
        Map map = follow(register, Map.class);
        // The condition depends on the clock alone and turns true 8000 ms from now; the map keeps
        // running during that time.
        long end = System.currentTimeMillis() + 8000;
        waitFor(() -> System.currentTimeMillis() > end);

        System.out.println("Logged in as " + indicativ + ", map screen shows:");
        print(map.findViewById(R.id.map_parent), "  ");
        View screen = map.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout. PNG is lossless, so the quality
        // value of 100 has no effect on it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The file name is relative, so screenshot.png lands in the working directory of the test
        // run.
        try (FileOutputStream out = new FileOutputStream("screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot saved to screenshot.png");
    }

    /**
     * Walks the view tree depth first and prints every visible TextView that has text, including
     * buttons and edit fields, since they are TextViews. Returning at a hidden view also skips its
     * whole subtree. The indent is passed on unchanged, so all lines share one indent, and line
     * breaks become " / " so each text stays on one line.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
