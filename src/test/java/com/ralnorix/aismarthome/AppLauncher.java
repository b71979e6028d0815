package com.ralnorix.aismarthome;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, with Robolectric as the host: the README's start command
 * (mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false). Its name matches no test
 * pattern, so the normal test run leaves it out. It starts SplashScreenActivity, sizes the Splash
 * surface, runs the main looper until MainActivity is started, then prints what the screen shows
 * and writes a picture of it to BUILD/launcher-main.png (BUILD = -DbuildDir, default target).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")    // a 1080 x 1920 phone screen
public class AppLauncher
{
    @Test
    public void launch() throws Exception
    {
        AppCompatActivity main = AppHarness.start();
        AppHarness.run(3000);                           // a few seconds more
        System.out.println("[launcher] MainActivity shown, title: " + (main.getSupportActionBar() != null
                ? main.getSupportActionBar().getTitle() : main.getTitle()));
        View decor = main.getWindow().getDecorView();
        print(decor, "screen");
        Dialog dialog = AppHarness.dialog();                    // the open dialog, if any
        if (dialog != null) print(dialog.getWindow().getDecorView(), "dialog");

        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080, height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(decor, canvas, width, height, View.MeasureSpec.EXACTLY);
        if (dialog != null)
        {
            canvas.drawColor(0x99000000);               // the dim behind a dialog
            draw(dialog.getWindow().getDecorView(), canvas, width * 9 / 10, height, View.MeasureSpec.AT_MOST);
        }
        File png = new File(System.getProperty("buildDir", "target"), "launcher-main.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[launcher] screen picture: " + png.getAbsolutePath());
    }

    /** Lays a view out at the given size (centred on the canvas) and draws it. */
    private static void draw(View v, Canvas canvas, int width, int height, int mode)
    {
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, mode));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        int save = canvas.save();
        canvas.translate((canvas.getWidth() - v.getMeasuredWidth()) / 2f, (canvas.getHeight() - v.getMeasuredHeight()) / 2f);
        v.draw(canvas);
        canvas.restoreToCount(save);
    }

    /** Prints the texts of the visible TextViews and Buttons under a view, with their id names. */
    private static void print(View v, String where)
    {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
        {
            String id = "";
            try { id = v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : ""; } catch (RuntimeException noName) { }
            System.out.println("[launcher]   " + where + (v instanceof Button ? " button" : " text") + id + ": " + ((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), where);
    }
}
