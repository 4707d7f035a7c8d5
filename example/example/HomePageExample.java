/*
 * Runs the welcome game dialog under Robolectric with native graphics and saves a picture of it.
 * It first gives the device an accelerometer, a gravity sensor and playable media for the game's
 * two sounds, then opens the dialog on a resumed activity. It draws frames until the exit button
 * is visible and no longer animating, and writes the last frame to a PNG. It then clicks exit,
 * draws frames long enough for the dialog to close, and prints each event logged under the "TBS"
 * tag. Each frame moves both the real clock and the paused main looper by 33 ms, so work timed
 * either way moves forward.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.taobao.home.welcomegame.GameDialog;
import com.taobao.home.welcomegame.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host app's Home page under Robolectric: the device (sensors, sounds, screen), then the
 * dialog opened with a dismiss listener, shown until the exit button appears, and closed with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomePageExample {

    @Test
    public void openPlayAndExit() throws Exception {
        // setup() drives the activity through create, start and resume, so its window can host the
        // dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager only reports sensors added this way; without them the game
        // would find no accelerometer or gravity sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        Application app = activity.getApplication();
        // ShadowMediaPlayer looks up a MediaInfo for each data source, keyed by the same URI
        // string the player is given; here each sound gets a 1000 ms duration and no preparation
        // delay.
        for (int sound : new int[]{R.raw.home_game_music_welcome, R.raw.home_game_collision}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + app.getPackageName() + "/" + sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }

        GameDialog dialog = new GameDialog(activity);
        // A dismiss listener changes what the open event reports: GameDialogTest shows from=Home
        // with a listener and from=Discovery without one.
        dialog.setOnDismissListener(d -> { });
        dialog.show();

        View exit = dialog.findViewById(R.id.home_game_exit);
        Bitmap frame = null;
        // At most 300 frames, about 10 s at 33 ms each. Because && binds tighter than ||, the loop
        // goes on while the button is hidden or its animation has not ended.
        for (int i = 0; i < 300 && (exit.getVisibility() != View.VISIBLE
                || exit.getAnimation() != null && !exit.getAnimation().hasEnded()); i++) {
            frame = drawFrame(dialog);
        }
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/home-game.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last frame: " + png);

        exit.performClick();
        // 40 frames are about 1.3 s, longer than the roughly 1 s GameDialogTest measures between
        // the exit click and the dismissal.
        for (int i = 0; i < 40; i++) {
            drawFrame(dialog);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TBS")) {
            System.out.println(item.msg);
        }
    }

    /** One frame of the device's screen: 33 ms pass, then the dialog's window is drawn. */
    private static Bitmap drawFrame(GameDialog dialog) throws InterruptedException {
        // The sleep moves the wall clock for code that reads real time. idleFor then moves the
        // paused main looper by the same 33 ms and runs any posted tasks that have come due.
        Thread.sleep(33);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        View decor = dialog.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, which the decor has before its first
        // layout, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        // Drawing the decor view renders the dialog's whole view tree; in NATIVE graphics mode the
        // bitmap gets real pixels.
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
