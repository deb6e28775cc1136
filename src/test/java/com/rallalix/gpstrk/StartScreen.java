/*
 * One JUnit method drives the run: it starts the tile replacement, may run MainActivity once with
 * a VIEW intent for the import file, then builds the chosen activity with extras parsed from a
 * system property. It then idles the main looper and passes the window's decor view to the
 * recursive print before drawing that view into a bitmap. Settling runs both before and after the
 * two-second looper idle, so delayed posts and the work they start finish before the capture.
 */
package com.rallalix.gpstrk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import tiles.TileServer;

/**
 * The README's start: opens an activity of the app under Robolectric (MainActivity unless
 * -Dactivity names another, with -Dextras=key=value,...), with the GPSTrkNet and tile
 * replacements on loopback, after importing the -Dimport file if one is given. It lets the screen
 * settle, prints the texts it shows and saves a PNG of the window as target/screen-ACTIVITY.png.
 * Not one of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen extends AppTest {
    @Test
    public void start() throws Exception {
        TileServer.start(0).useProxy();
        String file = System.getProperty("import", "");
        if (!file.isEmpty()) {
            // The import goes through MainActivity's own VIEW-intent handling, and settle lets it
            // finish before the chosen activity is started.
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()))).setup();
            settle();
        }
        String name = System.getProperty("activity", "MainActivity");
        // The name gets the app's package as prefix; a class that is not found or is not an
        // Activity makes forName or asSubclass throw and ends the run.
        Class<? extends Activity> type = Class.forName("com.rallalix.gpstrk." + name).asSubclass(Activity.class);
        Intent intent = new Intent(app, type);
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.isEmpty()) continue;
            // The limit of 2 keeps any further '=' inside the value.
            String[] kv = pair.split("=", 2);
            try {
                // A value that parses as a long goes in as a long extra, so "trackId=5" gives 5L,
                // while "name=Loop" stays a String.
                intent.putExtra(kv[0], Long.parseLong(kv[1]));
            } catch (NumberFormatException e) {
                intent.putExtra(kv[0], kv[1]);
            }
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children, and a TextView
        // with empty text prints nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
