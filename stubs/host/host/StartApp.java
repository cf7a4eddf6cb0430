// Stand-in for the Android host: starts the app under Robolectric the way a device would (see the class comment).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Stand-in for the Android host's part in starting the app (Robolectric, API 35): creates App, starts the launcher
 * activity with the permissions it asks for granted (as an install that grants them), runs the main looper for the seconds given by -Dstart.seconds (default 12), starts each activity the app
 * asks for, and writes what the screen then shows to target/screen: screen.png and the visible texts in screen.txt.
 * The back-end stand-in is started by testsupport.Backend and the app pointed at it. No taps are made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 12); System.currentTimeMillis() < end; ) {
            // Intents without a component are dropped here, while a device would resolve an
            // implicit intent to a matching activity.
            if (intent != null && intent.getComponent() != null) {
                // Each started intent builds a fresh instance through create, start and resume,
                // ignoring launch flags and launch mode, and the earlier activity is never paused
                // or stopped as it would be on a device.
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                System.out.println("started " + intent.getComponent().getClassName());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            intent = shadowOf(app).getNextStartedActivity();
        }
        File dir = new File("target/screen");
        dir.mkdirs();
        View top = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        StringBuilder texts = new StringBuilder(activity.getClass().getName()).append('\n');
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root.isShown()) {
                root.draw(canvas);
                collect(root, texts);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.writeString(new File(dir, "screen.txt").toPath(), texts);
        System.out.print(texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
