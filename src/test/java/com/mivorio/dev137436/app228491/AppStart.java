package com.mivorio.dev137436.app228491;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: the stand-in radio server, the launcher, then each
 * listed screen with its first track playing; a PNG of each screen goes to target/. Not a test
 * of the build (surefire's patterns skip it): run it with {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test public void start() throws Exception {
        RadioScreenTest.startServer();
        try {
            snap(Robolectric.buildActivity(StartActivity.class).setup().get(), "StartActivity");
            for (Object[] screen : StartActivity.SCREENS) {
                RadioScreenTest app = new RadioScreenTest(((Class<?>) screen[0]).asSubclass(Activity.class), (Integer) screen[1]) {
                };
                app.startService();
                Activity activity = app.open();
                app.row(0).performClick();
                app.pump();
                app.idleFor(2000);
                System.out.println(activity.getTitle() + ": " + app.service.getState() + " " + app.text(R.id.track_title)
                        + " " + app.text(R.id.time_current));
                snap(activity, activity.getClass().getSimpleName());
            }
        } finally {
            RadioScreenTest.stopServer();
        }
    }

    /** Draws the activity's window into target/NAME.png. */
    private static void snap(Activity activity, String name) throws IOException {
        View window = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + name + ".png");
    }
}
