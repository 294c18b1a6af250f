package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garlevan.android.tikapp.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.router.RouterData;
import standin.router.RouterStandIn;

/**
 * The app's start under Robolectric, its host here (README, "Start"): the launcher activity as the
 * manifest starts it, with the router stand-in answering discovery on 127.0.0.1, and a picture of
 * the screen it shows in target/screens/launcher.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {
    @Test
    public void start() throws Exception {
        RouterStandIn router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        router.start(8291);
        System.setProperty("app.discovery.target", "127.0.0.1:" + router.startDiscovery(0));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File out = new File("target/screens/launcher.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Launcher screen: " + out.getAbsolutePath());
        } finally {
            router.stop();
        }
    }
}
