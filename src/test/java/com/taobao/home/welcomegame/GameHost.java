package com.taobao.home.welcomegame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host app and the device for the tests: sensors, sounds, screen frames, touches. */
class GameHost {

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    final GameDialog dialog;
    final GameScene scene;

    /** Builds the device and the dialog; the scene's own thread is stopped so frames are exact. */
    GameHost(boolean withListener) throws InterruptedException {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        for (int sound : new int[]{R.raw.home_game_music_welcome, R.raw.home_game_collision}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + activity.getPackageName() + "/" + sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        dialog = new GameDialog(activity);
        scene = dialog.mGameScene;
        // The scene's thread is stopped and joined so only frame() steps the world. mRunning is
        // set back so the scene still counts as running.
        scene.stopGame();
        ((Thread) ReflectionHelpers.getField(scene, "mThread")).join();
        ReflectionHelpers.setField(scene, "mRunning", true);
        if (withListener) {
            // With a listener the dialog reports from=Home, and without one from=Discovery.
            dialog.setOnDismissListener(d -> dismissed++);
        }
    }

    int dismissed;

    void show() {
        dialog.show();
        // Runs the work that show() posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the dialog and plays frames until the pieces have entered and the exit button shows. */
    void enter() {
        show();
        framesUntil(R.id.home_game_exit, View.VISIBLE);
    }

    /** One frame: the world steps, the window is drawn, 33 ms pass. */
    void frame() {
        // One 1/30 s step with 3 velocity and 8 position iterations, matching the 33 ms below.
        scene.getWorld().step(1 / 30f, 3, 8);
        // Drawing runs the scene's draw code, which the tests count as part of a frame, and it
        // needs no bitmap.
        dialog.getWindow().getDecorView().draw(new Canvas());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Frames until the view with this id has the visibility, at most 10 s of them. */
    void framesUntil(int id, int visibility) {
        View view = dialog.findViewById(id);
        // 300 frames of 33 ms is about 10 s. If the visibility never comes, the loop just returns
        // and the caller's assertions fail.
        for (int i = 0; i < 300 && view.getVisibility() != visibility; i++) {
            frame();
        }
    }

    void sensor(int type, float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(new float[]{x, y, z})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** A touch at a point in world metres, sent through the dialog's window. */
    boolean touch(int action, Vec2 at) {
        // Metres times RATE give pixels: at the 100 px a metre that BodyUtilsTest checks, (1.5, 1)
        // m is (150, 100) px.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, at.x * BodyUtils.RATE, at.y * BodyUtils.RATE, 0);
        return dialog.dispatchTouchEvent(event);
    }

    Map<String, Body> pieces() {
        Map<String, Body> pieces = new HashMap<>();
        Map<Body, GameScene.BodyDescription> all = ReflectionHelpers.getField(scene, "mAllDynamicBodys");
        // Pieces are keyed by description name, so two pieces sharing a name would keep only one.
        all.forEach((body, des) -> pieces.put(des.name, body));
        return pieces;
    }

    Vec2 place(String name) {
        Map<String, Vec2> dest = ReflectionHelpers.getField(scene, "mDestPosition");
        return dest.get(name);
    }

    GameScene.BodyDescription description(Body body) {
        Map<Body, GameScene.BodyDescription> all = ReflectionHelpers.getField(scene, "mAllDynamicBodys");
        return all.get(body);
    }

    static List<String> events() {
        List<String> events = new ArrayList<>();
        // The TBS stub logs each event under this tag, in the order the events were committed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TBS")) {
            events.add(item.msg);
        }
        return events;
    }
}
