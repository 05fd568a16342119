package studio.solrevik.companion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app as the phone's launcher would, against the stand-ins, and writes a
 * screenshot of the dashboard to target/screenshots/dashboard.png. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        StandIn.up();
        Activity activity = StandIn.dashboard();
        TextView meta = activity.findViewById(R.id.status_meta);
        // The status text starts with Refreshing while the first refresh runs, so waiting past it
        // makes the shot show a finished status.
        StandIn.await(() -> !meta.getText().toString().startsWith("Refreshing"));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/dashboard.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Stops the portal process and clears its handle, so a later StandIn.up starts a new one.
        StandIn.down();
    }
}
