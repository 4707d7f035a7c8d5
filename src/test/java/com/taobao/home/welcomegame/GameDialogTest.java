/*
 * Tests GameDialog on a GameHost, which stops the scene's own thread so that each step is driven
 * by the test. The tests cover what showing sets up and reports, that only one dialog shows at a
 * time, how window focus stops and restarts the scene's thread, and the exit sequence with its
 * delayed dismissal, report and cleanup. Private state is read and set through ReflectionHelpers.
 */
package com.taobao.home.welcomegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameDialogTest {

    @After
    public void noDialogLeftShowing() {
        ReflectionHelpers.setStaticField(GameDialog.class, "is_show", false);
    }

    @Test
    public void showOpensTheGameAndReportsWhereFrom() throws Exception {
        GameHost home = new GameHost(true);
        home.show();
        assertTrue(home.dialog.isShowing());
        // Showing gives the root view a bitmap background.
        assertTrue(home.dialog.mParentView.getBackground() instanceof BitmapDrawable);
        AnimationDrawable person = (AnimationDrawable)
                ((ImageView) home.dialog.findViewById(R.id.tmp_animation)).getDrawable();
        // The person animation has 11 frames of 70 ms each, with index 10 being the last, and it
        // loops.
        assertEquals(11, person.getNumberOfFrames());
        assertEquals(70, person.getDuration(10));
        assertFalse(person.isOneShot());
        assertTrue(person.isRunning());
        // Showing logs event 19999; with a dismiss listener set, from=Home is reported.
        assertEquals(List.of("page=Page_Openning eventId=19999 arg1=null arg2=null arg3=null"
                + " kvs=[from=Home]"), GameHost.events());

        GameHost discovery = new GameHost(false);
        discovery.show();
        // While another dialog shows, show() neither opens this one nor logs an event, so the list
        // stays at one entry.
        assertFalse("a second dialog while one shows", discovery.dialog.isShowing());
        assertEquals(1, GameHost.events().size());

        home.dialog.dismiss();
        // Dismissing the first dialog logged entry 1, so this second open is entry 2, and without
        // a listener it reports from=Discovery.
        discovery.show();
        assertTrue(discovery.dialog.isShowing());
        assertTrue(GameHost.events().get(2).endsWith("eventId=19999 arg1=null arg2=null arg3=null"
                + " kvs=[from=Discovery]"));
    }

    @Test
    public void focusLostStopsTheSceneAndALaterFocusGainStartsIt() throws Exception {
        GameHost host = new GameHost(true);
        host.show();
        // GameHost already stopped and joined the scene's first thread, then set mRunning back to
        // true.
        Thread first = ReflectionHelpers.getField(host.scene, "mThread");
        host.dialog.onWindowFocusChanged(true);
        assertSame("the first focus gain starts nothing", first, ReflectionHelpers.getField(host.scene, "mThread"));

        // Losing focus clears mRunning, which stops the scene.
        host.dialog.onWindowFocusChanged(false);
        assertFalse(ReflectionHelpers.<Boolean>getField(host.scene, "mRunning"));

        // A focus gain after a loss starts a new, live thread.
        host.dialog.onWindowFocusChanged(true);
        Thread again = ReflectionHelpers.getField(host.scene, "mThread");
        assertNotSame(first, again);
        assertTrue(again.isAlive());
        // Stopping and then joining makes sure no scene thread outlives the test.
        host.scene.stopGame();
        again.join();

        host.scene.reStartGame();
        Thread third = ReflectionHelpers.getField(host.scene, "mThread");
        assertTrue("a stopped scene starts again", third.isAlive());
        host.scene.stopGame();
        third.join();
    }

    @Test
    public void exitPlaysTheExitAnimationThenDismissesAndReports() throws Exception {
        GameHost host = new GameHost(true);
        host.show();
        AnimationDrawable person = host.dialog.mAD;
        // The Back key does not close the dialog.
        host.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue("Back does nothing", host.dialog.isShowing());

        // Moving startTime 3500 ms earlier makes the exit event report time=3, the whole seconds
        // elapsed.
        host.dialog.startTime -= 3500; // the wall clock: 3.5 s have passed when the dialog closes
        host.dialog.findViewById(R.id.home_game_exit).performClick();
        // The exit click starts the root's exit animation, hides the scene and stops its stepping
        // at once; dismissal comes later.
        assertNotNull(host.dialog.mParentView.getAnimation());
        assertEquals(View.INVISIBLE, host.scene.getVisibility());
        assertFalse(ReflectionHelpers.<Boolean>getField(host.scene, "mRunning"));
        // Still showing at 999 ms but gone by 1001 ms, so the dismissal is posted about 1 s after
        // the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(host.dialog.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        assertFalse(host.dialog.isShowing());
        assertEquals(1, host.dismissed);
        // Event 2101 records from=Home, the 3 s, and false for isClicked and isThrowed, since no
        // piece was touched or thrown.
        assertEquals("page=Page_Openning eventId=2101 arg1=Button-ExitJiemu arg2=null arg3=null"
                + " kvs=[from=Home,time=3,isPlayable=true,isClicked=false,isThrowed=false]",
                GameHost.events().get(1));
        // Closing drops the background and the bitmap reference, recycles the person animation's
        // frames, and unregisters the scene from the sensor manager.
        assertNull(host.dialog.mParentView.getBackground());
        assertNull(host.dialog.mBackGroundBitmap);
        assertTrue(((BitmapDrawable) person.getFrame(0)).getBitmap().isRecycled());
        assertFalse(shadowOf(host.sensors).hasListener(host.scene));
    }
}
