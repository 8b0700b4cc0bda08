/*
 * Opens the manifest's launcher activity the way a device launch would, runs it for about five
 * seconds and saves a PNG of its window. The activity class is looked up from the launch intent
 * rather than named in code.
 */
package com.zalterix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, with Robolectric as its host (not part of the test suite): opens the manifest's
 * launcher activity, lets it run for a few seconds and saves a screenshot of its window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // Picasso gets its context here, before the activity loads any images.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, with the launch intent as
        // its intent.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // 50 rounds of 100 ms of real sleep for background threads, each followed by 100 ms of the
        // paused main looper, make about five seconds of run time.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View window = activity.getWindow().getDecorView();
        // The window size comes from the qualifiers: 360 by 640 dp at xhdpi, which is 720 by 1280
        // pixels. Native graphics mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // An absolute path, so the printed location can be opened from anywhere.
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
