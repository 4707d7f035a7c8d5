/*
 * Tests GameScene's physics and input by stepping its world by hand: each GameHost frame steps the
 * world by 1/30 s, draws the window and moves the looper 33 ms. The cases are the five pieces
 * rising to their places and the clue word and exit button appearing, a path without physics below
 * SDK 14, dragging a piece, and releasing it while the world is locked in a step. They also cover
 * accelerometer shakes of three strengths and tilt reported by the gravity sensor. The scene's
 * maps, joint and flags are read through ReflectionHelpers.
 */
package com.taobao.home.welcomegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.contacts.Contact;
import org.jbox2d.dynamics.joints.MouseJoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameSceneTest {

    @After
    public void noDialogLeftShowing() {
        // is_show is static; leaving it set would keep the next test's dialog from showing.
        ReflectionHelpers.setStaticField(GameDialog.class, "is_show", false);
    }

    /**
     * Each piece must be within 0.3 m of its destination.
     */
    private static void assertNearTheirPlaces(GameHost host) {
        host.pieces().forEach((name, piece) ->
                assertEquals(name, 0, host.place(name).sub(piece.getPosition()).length(), 0.3));
    }

    @Test
    public void piecesRiseToTheirPlacesThenTheClueWordAndTheExitButtonShow() throws Exception {
        GameHost host = new GameHost(true);
        host.show();
        Map<String, Body> pieces = host.pieces();
        assertEquals(5, pieces.size());
        Body spot = pieces.get("spot");
        float start = spot.getPosition().y;
        // Screen y grows downward, so a smaller y after 5 frames means the piece was pushed up.
        host.frames(5);
        assertTrue("pushed up", spot.getPosition().y < start);
        // During the entry the scene is not yet registered for sensor events, while the welcome
        // music already plays.
        assertFalse(shadowOf(host.sensors).hasListener(host.scene));
        MediaPlayer welcome = ReflectionHelpers.getField(host.scene, "mWelcomePlayer");
        assertTrue(welcome.isPlaying());

        // When the clue word shows, every piece is above its place, and world gravity is now (0,
        // 50), which pulls the pieces down onto their places. The scene now listens to the
        // sensors, the animated drawable has replaced the temporary image, and the exit button is
        // still hidden.
        host.framesUntil(R.id.home_cluesword, View.VISIBLE);
        pieces.forEach((name, piece) -> assertTrue(name, piece.getPosition().y < host.place(name).y));
        assertTrue(shadowOf(host.sensors).hasListener(host.scene));
        assertEquals(0, host.scene.getWorld().getGravity().x, 0);
        assertEquals(50, host.scene.getWorld().getGravity().y, 0);
        assertEquals(View.GONE, host.dialog.mTmpImageView.getVisibility());
        assertEquals(View.VISIBLE, host.dialog.mDrawableView.getVisibility());
        assertEquals(host.dialog.mAD, host.dialog.mDrawableView.getDrawable());
        assertEquals(View.INVISIBLE, host.dialog.mExitButton.getVisibility());

        // The exit button appears while the clue word still shows, and the clue word hides later.
        host.framesUntil(R.id.home_game_exit, View.VISIBLE);
        assertEquals(View.VISIBLE, host.dialog.mCluesWord.getVisibility());
        host.framesUntil(R.id.home_cluesword, View.INVISIBLE);
        assertEquals(View.INVISIBLE, host.dialog.mCluesWord.getVisibility());
        // For 60 frames, about 2 s, every piece stays near its place.
        for (int i = 0; i < 60; i++) {
            host.frame();
            assertNearTheirPlaces(host);
        }
    }

    @Test
    public void belowSdk14ThePiecesSlideAndTheExitButtonShowsAtOnce() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as 13 to reach the old path, and the finally block restores it so later
        // tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        try {
            GameHost host = new GameHost(true);
            host.show();
            Vec2 spot = host.pieces().get("spot").getPosition().clone();
            Map<String, Vec2> drawn = ReflectionHelpers.getField(host.scene, "mCurPosition");
            float start = drawn.get("spot").y;
            host.frame();
            // Without physics only the drawn position moves, 20 pixels up per frame, while the
            // body stays where it was.
            assertEquals(start - 20, drawn.get("spot").y, 0);
            host.framesUntil(R.id.home_game_exit, View.VISIBLE);
            assertEquals(View.VISIBLE, host.dialog.mExitButton.getVisibility());
            // Below SDK 14 the exit button shows and the clue word never does.
            assertEquals(View.INVISIBLE, host.dialog.mCluesWord.getVisibility());
            assertFalse("no physics", ReflectionHelpers.<Boolean>getField(host.scene, "mRunning"));
            assertEquals(spot, host.pieces().get("spot").getPosition());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aDraggedPieceFollowsTheFingerAndReturnsOneSecondAfterRelease() throws Exception {
        GameHost host = new GameHost(true);
        host.enter();
        // A touch at (0.3, 1) m hits no piece, so the event is not consumed, no mouse joint is
        // made and isClicked stays false.
        assertFalse("off every piece", host.touch(MotionEvent.ACTION_DOWN, new Vec2(0.3f, 1f)));
        assertNull(ReflectionHelpers.getField(host.scene, "mouseJoint"));
        assertFalse(host.dialog.isClicked);

        Body piece = host.pieces().get("body2");
        GameScene.BodyDescription description = host.description(piece);
        // GameHost.touch turns metres into pixels with RATE. A touch on a piece's centre joins it
        // to a mouse joint whose body B is the piece, and sets isClicked.
        assertTrue(host.touch(MotionEvent.ACTION_DOWN, piece.getPosition().clone()));
        MouseJoint joint = ReflectionHelpers.getField(host.scene, "mouseJoint");
        assertEquals(piece, joint.getBodyB());
        assertTrue(host.dialog.isClicked);
        Vec2 finger = new Vec2(1.5f, 1f);
        // A move sets the joint's target to the finger's position back in metres.
        host.touch(MotionEvent.ACTION_MOVE, finger);
        assertEquals(finger, joint.getTarget());
        // After 30 frames, about 1 s, the piece is within 0.1 m of the finger.
        host.frames(30);
        assertEquals(0, finger.sub(piece.getPosition()).length(), 0.1);

        // Release destroys the joint. Between 990 and 1010 ms later backToOrigin is set and
        // isTouched is cleared, and the piece then heads back to its place.
        host.touch(MotionEvent.ACTION_UP, finger);
        assertNull(ReflectionHelpers.getField(host.scene, "mouseJoint"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
        assertFalse(description.backToOrigin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(description.backToOrigin);
        assertFalse(description.isTouched);
        float away = host.place("body2").sub(piece.getPosition()).length();
        host.frames(10);
        assertTrue("heads back", host.place("body2").sub(piece.getPosition()).length() < away);

        host.dialog.dismiss();
        // The exit event, logged on dismiss, records isClicked=true.
        assertTrue(GameHost.events().get(1).contains(",isClicked=true,"));
    }

    @Test
    public void aPieceReleasedWhileTheSceneStepsIsLetGo() throws Exception {
        GameHost host = new GameHost(true);
        host.enter();
        Body piece = host.pieces().get("body2");
        assertTrue(host.touch(MotionEvent.ACTION_DOWN, piece.getPosition().clone()));
        CountDownLatch stepping = new CountDownLatch(1);
        host.scene.getWorld().setContactListener(new ContactListener() {
            public void preSolve(Contact contact, Manifold oldManifold) {
                // Only the first contact waits; later contacts pass through at once.
                if (stepping.getCount() > 0) {
                    stepping.countDown();
                    try {
                        Thread.sleep(300); // a real wait: the world stays locked meanwhile
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            public void postSolve(Contact contact, ContactImpulse impulse) { }
            public void beginContact(Contact contact) { }
            public void endContact(Contact contact) { }
        });
        // start() runs the scene's thread, which steps the world.
        host.scene.start();
        assertTrue(stepping.await(5, TimeUnit.SECONDS));
        host.touch(MotionEvent.ACTION_UP, piece.getPosition().clone());
        assertEquals(0, host.scene.getWorld().getJointCount());
        // The scene is stopped and its thread joined so it does not outlive the test.
        host.scene.stopGame();
        ReflectionHelpers.<Thread>getField(host.scene, "mThread").join();
    }

    /** Each piece's sideways speed change over the draw and the step after one accelerometer reading. */
    private static Map<String, Float> kicks(GameHost host, float x) {
        // Records each piece's x velocity, sends one accelerometer reading, then runs two frames,
        // so the draw and the steps after the reading can act on it. The kick is the change in x
        // velocity.
        Map<String, Float> before = new HashMap<>();
        host.pieces().forEach((name, piece) -> before.put(name, piece.getLinearVelocity().x));
        host.sensor(Sensor.TYPE_ACCELEROMETER, x, 0, 0);
        host.frames(2);
        Map<String, Float> kicks = new HashMap<>();
        host.pieces().forEach((name, piece) -> kicks.put(name, piece.getLinearVelocity().x - before.get(name)));
        return kicks;
    }

    @Test
    public void shakesKickThePiecesAndAViolentOneScattersThemForTwoSeconds() throws Exception {
        GameHost host = new GameHost(true);
        host.enter();
        // A reading of 10 moves no piece by more than 1 m/s, does not count as a shake and plays
        // no collision sound.
        kicks(host, 10).forEach((name, kick) -> assertEquals(name, 0, kick, 1));
        assertFalse(host.dialog.isShaked);
        assertNull(ReflectionHelpers.getField(host.scene, "mCollisionPlayer"));

        // At 20 each piece is kicked against the reading's sign, by more than 5 m/s, and isShaked
        // is set.
        kicks(host, 20).forEach((name, kick) -> assertTrue("light " + name, kick < -5));
        assertTrue(host.dialog.isShaked);
        host.frames(30);

        // A reading of −40 kicks every piece by more than +5 m/s, and within 10 more frames they
        // hit the walls, which creates the collision player.
        kicks(host, -40).forEach((name, kick) -> assertTrue("violent " + name, kick > 5));
        host.frames(10);
        assertNotNull("pieces hit the walls", ReflectionHelpers.getField(host.scene, "mCollisionPlayer"));
        // A further violent reading keeps isViolentShake set through 1990 ms; it clears by 2010
        // ms, and every piece is then sent back to its place.
        host.sensor(Sensor.TYPE_ACCELEROMETER, -40, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1990));
        assertTrue(ReflectionHelpers.<Boolean>getField(host.scene, "isViolentShake"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertFalse(ReflectionHelpers.<Boolean>getField(host.scene, "isViolentShake"));
        host.pieces().values().forEach(piece -> assertTrue(host.description(piece).backToOrigin));
        // 200 frames, about 6.7 s, let the pieces settle near their places.
        host.frames(200);
        assertNearTheirPlaces(host);

        host.dialog.dismiss();
        // After the violent shake the exit event reports isThrowed=true.
        assertTrue(GameHost.events().get(1).endsWith(",isThrowed=true]"));
    }

    @Test
    public void tiltSetsTheWorldGravityAndTurnsThePieces() throws Exception {
        GameHost host = new GameHost(true);
        host.enter();
        // World gravity is (−5x, 5y) of the reading, so (3, 4) gives (−15, 20).
        host.sensor(Sensor.TYPE_GRAVITY, 3, 4, 0);
        assertEquals(-15, host.scene.getWorld().getGravity().x, 0);
        assertEquals(20, host.scene.getWorld().getGravity().y, 0);
        // mAngle matches atan2(x, y) in degrees moved into 0 to 360. (3, 4) gives 36.87, (3, −4)
        // gives 180 − 36.87 = 143.13, (−3, −4) gives 360 − 143.13 = 216.87, and (−3, 4) gives 360
        // − 36.87 = 323.13.
        float[][] readings = {{3, 4}, {3, -4}, {-3, -4}, {-3, 4}};
        float[] angles = {36.87f, 143.13f, 216.87f, 323.13f};
        for (int i = 0; i < readings.length; i++) {
            host.sensor(Sensor.TYPE_GRAVITY, readings[i][0], readings[i][1], 0);
            assertEquals(angles[i], ReflectionHelpers.<Float>getField(host.scene, "mAngle"), 0.01);
        }
    }
}
