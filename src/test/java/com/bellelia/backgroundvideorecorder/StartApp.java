package com.bellelia.backgroundvideorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README), not a test: it launches the app as the launcher would, follows each
 * activity that it starts and saves a PNG of each screen under target/screens. -Dtaps=id,... names
 * views that the user taps, each on the first screen that shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the data partition's figures, taken from this machine's disk.
        File disk = new File(".");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String[] taps = System.getProperty("taps", "").split(",");
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // A second of the app's time, while its background threads run.
            for (int step = 0; step < 100; step++) {
                Wait.idleFor(10);
                Thread.sleep(5);
            }
            if (!activity.isFinishing()) save(activity, new File(dir, screen + "-" + type.getSimpleName() + ".png"));
            intent = shadowOf(activity).getNextStartedActivity();
            for (int i = 0; intent == null && i < taps.length; i++) {
                int id = activity.getResources().getIdentifier(taps[i], "id", app.getPackageName());
                View view = id == 0 ? null : activity.findViewById(id);
                if (view != null) {
                    view.performClick();
                    taps[i] = "";
                    intent = shadowOf(activity).getNextStartedActivity();
                }
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file);
    }
}
