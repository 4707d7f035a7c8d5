/*
 * Runs a JBox2D world inside a custom view in which five pieces rise from the bottom of the view
 * to a row at mid-height. After they arrive, they respond to device gravity, shakes and touch
 * drags, and they are steered back to their row. onLayout builds the pieces and the walls, and
 * start() launches a thread that steps the world at 30 fps and posts redraws. On each UI redraw,
 * onDraw hands every non-static body to drawItem, which applies that frame's entry, return or
 * shake force before drawing the body. Sensor callbacks and delayed Handler messages only change
 * shared fields: gravity, mImpulse, mAngle and each piece's flags. The world step and every
 * UI-side change to the world run under the view's monitor, and onLayout must have run with
 * changed set before any drawing, because drawItem looks up each non-static body's description.
 */
package com.taobao.home.welcomegame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.callbacks.QueryCallback;
import org.jbox2d.collision.AABB;
import org.jbox2d.collision.Manifold;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;
import org.jbox2d.dynamics.joints.MouseJoint;
import org.jbox2d.dynamics.joints.MouseJointDef;

/**
 * Below API level 14 the physics forces are not used, and each piece is drawn sliding straight up
 * to its target at 20 px per frame.
 */
public class GameScene extends View implements Runnable, SensorEventListener {

    /**
     * Log tag, and the Bundle key under which a touched piece's name travels to the SIGN_RETURN
     * handler.
     */
    private static final String TAG = "GameScene";
    private static final String BODY_NAME = "body_name";

    /**
     * What codes for mHandler. SIGN_SHAKE is not handled in the switch.
     */
    private static final int SIGN_RETURN = 1;
    private static final int SIGN_RETURN_ALL = 2;
    private static final int SIGN_SHAKE = 3;
    private static final int SIGN_ENTRY = 4;

    /**
     * Minimum SDK_INT for the physics path in drawItem, for stopping the welcome player, and the
     * value Build.VERSION.SDK_INT is compared against.
     */
    public static final int LIMIT_VERSION = 14;
    /**
     * Step rate of run(): 1/30 s per step and a 33 ms frame budget.
     */
    public static final float DEF_FPS = 30.0f;
    /**
     * Multiplier from sensor readings to world gravity, so a reading of 9.8 gives 49 world
     * units/s².
     */
    private static final int ACCELERATE = 5;

    /**
     * Wall thickness in pixels. The pieces are laid out in a height reduced by two walls.
     */
    private static final int WALL_SIZE = 20;

    /**
     * Piece bitmaps, scaled in createBody and recycled and nulled in destroyGame.
     */
    private Bitmap bmtBody1;
    private Bitmap bmtBody2;
    private Bitmap bmtBody3;
    private Bitmap bmtBody4;
    private Bitmap bmtBodySpot;

    /**
     * Volatile because run() compares it against the current thread to decide whether to keep
     * looping.
     */
    private volatile Thread mThread;
    /**
     * Receives delayed SIGN_RETURN, SIGN_RETURN_ALL and SIGN_ENTRY messages and changes piece
     * flags on the thread that created the view.
     */
    private Handler mHandler;

    /**
     * One Vec2 reused as the world's gravity. It stays zero until the first changeTheWorldGravity
     * call, so pieces rise during entry without opposing gravity.
     */
    private Vec2 mGravity;

    private SensorManager mAcceleratSensorManager;
    private SensorManager mGravitySensorManager;

    private Sensor mAcceleratSensor;
    private Sensor mGravitySensor;

    /**
     * A violent shake is set by the accelerometer and cleared by SIGN_RETURN_ALL. A light shake
     * lasts until the next onDraw.
     */
    private boolean isViolentShake = false;
    private boolean isLightShake = false;

    /**
     * Acceleration magnitude in m/s² above which a reading is a violent shake. Half of it, 15,
     * marks a light shake.
     */
    private static final int ACCELERATION_THRESHOLD = 30;

    /**
     * Created lazily while running and released in destroyGame.
     */
    private MediaPlayer mWelcomePlayer;
    private MediaPlayer mCollisionPlayer;

    private EntranceEventListener mListener;
    private UserActionListener mActionListener;


    /**
     * Shake impulse taken from the accelerometer. onDraw zeroes it after every frame outside a
     * violent shake, so a light shake acts on only one frame.
     */
    private Vec2 mImpulse;

    float factor = 0.125f;
    private boolean mRunning = false;
    private World mWorld;
    /**
     * Every dynamic piece and its flags. drawItem, the handler and the sensor code all iterate
     * this map.
     */
    private Map<Body, BodyDescription> mAllDynamicBodys;
    /**
     * Target of each piece by name, in world units (pixels divided by BodyUtils.RATE).
     */
    private Map<String, Vec2> mDestPosition;
    /**
     * Pixel position of each piece by name. Only the sub-API-14 path moves it.
     */
    private Map<String, Vec2> mCurPosition;

    /**
     * Rotation in degrees, taken from the gravity sensor and applied to every bitmap on the
     * physics path.
     */
    private float mAngle;

    private Context mContext;


    /**
     * All three constructors create the world and the maps before looking up sensors, and no
     * bodies exist until onLayout.
     */
    public GameScene(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        init(context);
        initSensor(context);
    }

    public GameScene(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init(context);
        initSensor(context);
    }

    public GameScene(Context context) {
        super(context);
        mContext = context;

        init(context);
        initSensor(context);
    }

    /**
     * Creates the zero-gravity world, the body maps and the message handler, and plays the
     * collision sound on contacts only once every piece has entered and the loop is running.
     */
    @SuppressLint("HandlerLeak")
    private void init(Context context) {

        mGravity = new Vec2(0, 0);

        mAllDynamicBodys = new HashMap<Body, BodyDescription>();
        mDestPosition = new HashMap<String, Vec2>();
        mCurPosition = new HashMap<String, Vec2>();

        mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    // Sent 1000 ms after a finger lifts off a piece. It restarts that piece's
                    // return force and drops its touched state.
                    case SIGN_RETURN:
                        String name = msg.getData().getString(BODY_NAME);
                        Set<Map.Entry<Body, BodyDescription>> entry = mAllDynamicBodys
                                .entrySet();
                        Iterator<Map.Entry<Body, BodyDescription>> iterator = entry
                                .iterator();
                        while (iterator.hasNext()) {
                            BodyDescription des = iterator.next().getValue();
                            if (des.name.equals(name)) {
                                des.backToOrigin = true;
                                des.isTouched = false;
                            }
                        }

                        break;
                    // Sent 2000 ms after the last violent-shake reading, and re-armed by each
                    // later one. It sends every piece back.
                    case SIGN_RETURN_ALL:
                        Set<Map.Entry<Body, BodyDescription>> entry1 = mAllDynamicBodys
                                .entrySet();
                        Iterator<Map.Entry<Body, BodyDescription>> iterator1 = entry1
                                .iterator();
                        while (iterator1.hasNext()) {
                            BodyDescription des = iterator1.next().getValue();
                            des.isTouched = false;
                            des.backToOrigin = true;
                        }
                        // Ends a violent shake. Until this runs, onSensorChanged leaves mImpulse
                        // alone so the strong impulse keeps acting.
                        isViolentShake = false;
                        break;
                    // Posted 500 ms after the last piece arrives. It repeats the sensor and
                    // gravity setup and tells the listener with false.
                    case SIGN_ENTRY:
                        registerSensorListener();
                        changeTheWorldGravity(new float[]{0.0f, 10.0f});
                        if (mListener != null) {
                            mListener.isEntranced(false);
                        }
                        break;
                }
            }
        };
        // The second argument lets bodies sleep, which is why gravity changes wake every piece.
        mWorld = new World(mGravity, true);
        mWorld.setContactListener(new ContactListener() {

            @Override
            public void preSolve(Contact contact, Manifold oldManifold) {

            }

            @Override
            public void postSolve(Contact contact, ContactImpulse impulse) {

            }

            @Override
            public void endContact(Contact contact) {

            }

            // Contacts during the entry phase make no sound, since isAllBodyEntry is false until
            // every piece has arrived.
            @Override
            public void beginContact(Contact contact) {
                if (isAllBodyEntry() && mRunning) {
                    startCollisionVoice(mContext);
                }
            }
        });
        mImpulse = new Vec2();
    }

    /**
     * Piece grabbed by the current touch, or null. It is cleared when the finger lifts.
     */
    private Body curBody;

    /**
     * Decodes and scales the five bitmaps to fit width, then creates one dynamic box per piece
     * just above the bottom. It records each piece's mid-height target in world units and its
     * start in pixels.
     */
    private void createBody(int width, int height) {

        // load all body drawable's bitmap
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 halves memory per pixel compared with ARGB_8888. The spot bitmap below is
        // decoded without these options.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inSampleSize = 1;

        bmtBody1 = BitmapFactory.decodeResource(getResources(),
                R.drawable.home_body1, opt);
        bmtBody2 = BitmapFactory.decodeResource(getResources(),
                R.drawable.home_body2, opt);
        bmtBody3 = BitmapFactory.decodeResource(getResources(),
                R.drawable.home_body3, opt);
        bmtBody4 = BitmapFactory.decodeResource(getResources(),
                R.drawable.home_body4, opt);
        bmtBodySpot = BitmapFactory.decodeResource(getResources(),
                R.drawable.home_point);


        // compute  bitmap width and height
        int bmtWidth = bmtBody1.getWidth();
        int bmtHeight = bmtBody1.getHeight();
        float marginLeft = 1.0f;
        float marginTop = 1.0f;
        float interval = bmtBodySpot.getWidth();
        float scale = 1.0f;
        // The layout room is six piece widths plus two and a half spot widths. Example: pieces 100
        // px wide, spot 20 px, width 1080: 1080 > 650, so no scaling, marginLeft = (1080 - 450) /
        // 2 = 315 and interval = 10.
        if (width > bmtWidth * 6 + bmtBodySpot.getWidth() * 2
                + bmtBodySpot.getWidth() * 0.5f) {
            marginLeft = (width - (bmtWidth * 4
                    + bmtBodySpot.getWidth() * 2 + bmtBodySpot.getWidth()
                    * 0.5f)) / 2;
            // Unscaled case: interval is half the spot width.
            interval = bmtBodySpot.getWidth() * scale / 2;
        } else {
            // The float sum makes this a floating-point division, so the scale is not truncated to
            // zero.
            scale = width / (bmtWidth * 6
                    + bmtBodySpot.getWidth() * 2 + bmtBodySpot.getWidth()
                    * 0.5f);
            // Example: width 600 with the same bitmaps gives scale = 600 / 650 ≈ 0.923, piece
            // width 92 and interval ≈ 9.23.
            bmtWidth = (int) (bmtWidth * scale);
            interval = bmtBodySpot.getWidth() * scale / 2;
            bmtHeight = (int) (bmtHeight * scale);
            // Continuing: (600 - (368 + 46.15)) / 2 + 23 ≈ 115.9.
            marginLeft = (width - (bmtWidth * 4 + interval * 5)) / 2
                    + bmtWidth / 4;
        }
        // The spot is scaled by the same factor as the pieces, so it keeps its size relative to
        // them.
        bmtBody1 = Bitmap.createScaledBitmap(bmtBody1, bmtWidth, bmtHeight, true);
        bmtBody2 = Bitmap.createScaledBitmap(bmtBody2, bmtWidth, bmtHeight, true);
        bmtBody3 = Bitmap.createScaledBitmap(bmtBody3, bmtWidth, bmtHeight, true);
        bmtBody4 = Bitmap.createScaledBitmap(bmtBody4, bmtWidth, bmtHeight, true);
        bmtBodySpot = Bitmap.createScaledBitmap(bmtBodySpot,
                (int) (bmtBodySpot.getWidth() * scale),
                (int) (bmtBodySpot.getHeight() * scale), true);


        // create body1
        marginTop = height/2;
        // With marginLeft 315 and piece width 100, the x positions come out as body1 340, body2
        // 450, spot 535, body3 580 and body4 690. drawItem treats a body's position as its
        // bitmap's centre.
        float left = marginLeft + bmtWidth / 4;
        // Boxes start a quarter of their height above the bottom edge. Each box is half the
        // bitmap's width and height.
        Body body1 = BodyUtils.createPolygon(mWorld, left, height - bmtHeight / 4, bmtWidth / 2,
                bmtHeight / 2, false);
        BodyDescription description = new BodyDescription();
        description.name = "body1";
        description.bodyBitmapType = BodyBitmapType.BODY1;
        description.width = bmtWidth;
        description.height = bmtHeight;
        mAllDynamicBodys.put(body1, description);
        // The target y is half the reduced height. Targets go to world units, and starts stay in
        // pixels for computePosition.
        mDestPosition.put(description.name, new Vec2(left / BodyUtils.RATE, marginTop
                / BodyUtils.RATE));
        mCurPosition.put(description.name,
                new Vec2(left, height - bmtHeight / 4));

        // create body2
        left = marginLeft + bmtWidth * 1.25f + interval;
        Body body2 = BodyUtils.createPolygon(mWorld,left, height - bmtHeight / 4,
                bmtWidth / 2, bmtHeight / 2, false);
        BodyDescription description1 = new BodyDescription();
        description1.name = "body2";
        description1.bodyBitmapType = BodyBitmapType.BODY2;
        description1.width = bmtWidth;
        description1.height = bmtHeight;
        mAllDynamicBodys.put(body2, description1);
        mDestPosition.put(description1.name, new Vec2(left / BodyUtils.RATE,
                marginTop / BodyUtils.RATE));
        mCurPosition.put(description1.name,
                new Vec2(left, height - bmtHeight / 4));

        // create body spot
        left = marginLeft + bmtWidth * 2.0f + interval * 2;
        // The spot uses its own bitmap size for its box and start height.
        Body bodySpot = BodyUtils.createPolygon(mWorld, left,
                height - bmtBodySpot.getHeight() / 4,
                bmtBodySpot.getWidth() / 2, bmtBodySpot.getHeight() / 2, false);
        BodyDescription description2 = new BodyDescription();
        description2.name = "spot";
        description2.bodyBitmapType = BodyBitmapType.BODYSOPT;
        description2.width = bmtBodySpot.getWidth();
        description2.height = bmtBodySpot.getHeight();
        // The spot's target is lowered by half the height difference between a piece bitmap and
        // the spot bitmap.
        mAllDynamicBodys.put(bodySpot, description2);
        mDestPosition.put(description2.name, new Vec2(left / BodyUtils.RATE,
                (marginTop + (bmtHeight - bmtBodySpot.getHeight()) / 2) / BodyUtils.RATE));
        mCurPosition.put(description2.name,
                new Vec2(left, height - bmtBodySpot.getHeight() / 4));

        // create body3
        left = marginLeft + bmtWidth * 2.25f + interval * 4;
        Body body3 = BodyUtils.createPolygon(mWorld, left, height - bmtHeight / 4,
                bmtWidth / 2, bmtHeight / 2, false);
        BodyDescription description3 = new BodyDescription();
        description3.name = "body3";
        description3.bodyBitmapType = BodyBitmapType.BODY3;
        description3.width = bmtWidth;
        description3.height = bmtHeight;
        mAllDynamicBodys.put(body3, description3);
        mDestPosition.put(description3.name, new Vec2(left / BodyUtils.RATE,
                marginTop / BodyUtils.RATE));
        mCurPosition.put(description3.name,
                new Vec2(left, height - bmtHeight / 4));

        // create body4
        left = marginLeft + bmtWidth * 3.25f + interval * 5;
        Body body4 = BodyUtils.createPolygon(mWorld, left, height - bmtHeight / 4,
                bmtWidth / 2, bmtHeight / 2, false);
        BodyDescription description4 = new BodyDescription();
        description4.name = "body4";
        description4.bodyBitmapType = BodyBitmapType.BODY4;
        description4.width = bmtWidth;
        description4.height = bmtHeight;
        mAllDynamicBodys.put(body4, description4);
        mDestPosition.put(description4.name, new Vec2(left / BodyUtils.RATE,
                marginTop / BodyUtils.RATE));
        mCurPosition.put(description4.name,
                new Vec2(left, height - bmtHeight / 4));

    }

    /**
     * Looks up gravity and accelerometer sensors. If a sensor type is absent, its Sensor field
     * stays null and only a debug line is logged.
     */
    private void initSensor(Context context) {

        mGravitySensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        if (mGravitySensorManager.getSensorList(Sensor.TYPE_GRAVITY).size() == 0) {
            Log.d(TAG, "missing GRAVITY sensor");
        } else {
            mGravitySensor = mGravitySensorManager
                    .getDefaultSensor(Sensor.TYPE_GRAVITY);
        }


        mAcceleratSensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        if (mAcceleratSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() == 0) {
            Log.d(TAG, "missing ACCELEROMETER sensor");
        } else {
            mAcceleratSensor = mAcceleratSensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

    }

    /**
     * Called from computeEntryForce once all pieces have arrived, and again by SIGN_ENTRY. The
     * view receives both sensor streams in onSensorChanged.
     */
    public void registerSensorListener() {
        mAcceleratSensorManager.registerListener(this, mAcceleratSensor,
                SensorManager.SENSOR_DELAY_FASTEST);
        mGravitySensorManager.registerListener(this, mGravitySensor,
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Removes this view as listener for both sensors. destroyGame calls it.
     */
    public void unRegisterSensorListener() {
        mAcceleratSensorManager.unregisterListener(this, mAcceleratSensor);
        mGravitySensorManager.unregisterListener(this, mGravitySensor);
    }

    /**
     * Synchronized so that new bodies are not added to the world while the game thread is stepping
     * it.
     */
    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);


        Log.i(TAG,"onLayout : changed : " +changed + " left : "+left + " top : " + top + " right : "+right +" bottom : " + bottom);
        // Bodies and walls are created only when the bounds change. The pieces get the height
        // minus both wall thicknesses.
        if (changed) {
            int w = right - left;
            int h = bottom - top;
            createBody(w, h - WALL_SIZE*2);
            // Static walls: a top wall, a floor twice as thick, and left and right walls the full
            // height.
            BodyUtils.createPolygon(mWorld, w / 2, WALL_SIZE / 2, w, WALL_SIZE,
                    true);
            BodyUtils.createPolygon(mWorld, w / 2, h - WALL_SIZE / 2, w, WALL_SIZE * 2,
                    true);

            BodyUtils.createPolygon(mWorld, WALL_SIZE / 2, h / 2, WALL_SIZE, h,
                    true);
            BodyUtils.createPolygon(mWorld, w - WALL_SIZE / 2, h / 2, WALL_SIZE, h,
                    true);
        }
    }

    /**
     * Each call starts a new stepping thread and replaces mThread, so the older loop stops at its
     * next check.
     */
    public void start() {
        mRunning = true;
        mThread = new Thread(this);
        mThread.start();
    }

    public void reStartGame() {
        start();
    }

    public World getWorld() {
        return mWorld;
    }

    /**
     * Runs on the UI thread under the view's monitor, so its forces and the step in run() never
     * overlap.
     */
    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Walks the world's linked body list for getBodyCount entries. Static walls are skipped
        // and every other body must be in mAllDynamicBodys.
        Body body = mWorld.getBodyList();
        for (int i = 0; i < mWorld.getBodyCount(); i++) {
            if (body.getType() != BodyType.STATIC) {
                drawItem(canvas, body);
            }
            body = body.m_next;
        }
        // Clears the one-shot shake input after every piece has received it this frame. A violent
        // shake's impulse keeps acting until SIGN_RETURN_ALL ends it.
        if (!isViolentShake) {
            mImpulse.set(0.0f, 0.0f);
        }
        isLightShake = false;
    }

    /**
     * Applies this frame's force for one piece, then draws its bitmap at the body position rotated
     * by mAngle. Without physics it draws the piece at computePosition's pixel position instead.
     */
    private void drawItem(Canvas canvas, Body body) {
        // Null only for a dynamic body not created by createBody, which the code does not create.
        BodyDescription des = mAllDynamicBodys.get(body);
        Vec2 vec2 = new Vec2();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);

        Bitmap tmp = null;
        switch (des.bodyBitmapType) {
            case BODY1:
                tmp = bmtBody1;
                break;
            case BODY2:
                tmp = bmtBody2;
                break;
            case BODY3:
                tmp = bmtBody3;
                break;
            case BODY4:
                tmp = bmtBody4;
                break;
            case BODYSOPT:
                tmp = bmtBodySpot;
                break;
        }

        // Force priority on the physics path: entry first; then, after entry, a light-shake kick,
        // then either the violent-shake force or the return and touched forces.
        if (Build.VERSION.SDK_INT >= LIMIT_VERSION) {
            // A piece stays in entry mode until computeEntryForce sees it above its target.
            if (des.isFirstEntry) {
                computeEntryForce(body);
            } else {

                // A light shake applies its small impulse for one frame and also steers the piece
                // home in the same frame.
                if (isLightShake) {
                    body.applyLinearImpulse(mImpulse, body.getPosition());
                    computeBackForce(body,
                            mDestPosition.get(mAllDynamicBodys.get(body).name));
                }

                // Force is the impulse times mass, so every piece gets the same acceleration
                // whatever its size.
                if (isViolentShake) {
                    vec2.set(mImpulse.x * body.getMass(), mImpulse.y
                            * body.getMass());
                    body.applyForce(vec2, body.getPosition());
                } else {
                    // backToOrigin and isTouched both start true, so after entry a piece is
                    // steered home and also pushed by the raw accelerometer reading until the
                    // first touch.
                    if (des.backToOrigin) {
                        computeBackForce(body, mDestPosition
                                .get(mAllDynamicBodys.get(body).name));
                    }

                    if (des.isTouched) {
                        vec2.set(mImpulse.x * body.getMass(), mImpulse.y
                                * body.getMass());
                        body.applyForce(vec2, body.getPosition());
                    }
                }

            }
            // World units are converted back to pixels with the same RATE used for the targets.
            float x = body.getPosition().x;
            float y = body.getPosition().y;
            x *= BodyUtils.RATE;
            y *= BodyUtils.RATE;
            // Bitmaps may already be recycled by destroyGame, so a recycled bitmap is skipped.
            if (tmp != null && !tmp.isRecycled()) {
                canvas.save();
                canvas.rotate(mAngle, x, y);
                canvas.drawBitmap(tmp, x - tmp.getWidth() / 2, y
                        - tmp.getHeight() / 2, paint);
                canvas.restore();
            }
        } else {
            // Sub-API-14 path: no forces, just the next pixel position along a straight upward
            // slide.
            float[] position = computePosition(des.name);
            if (tmp != null && !tmp.isRecycled()) {
                canvas.drawBitmap(tmp,
                        position[0] - tmp.getWidth() / 2,
                        position[1] - tmp.getHeight() / 2,
                        paint);
            }
        }
    }

    @Override
    public void run() {
        // With DEF_FPS 30, dt is 1/30 s and sleepTime is 33 ms after truncation.
        final float dt = 1.0f / DEF_FPS;
        final long sleepTime = (long) (dt * 1000);
        // A thread that start() has replaced ends, so only one thread steps the world.
        while (mRunning && mThread == Thread.currentThread()) {
            // 3 velocity iterations and 8 position iterations. The UI thread changes the world
            // only while holding the same lock, never in the middle of a step.
            synchronized (this) {
                mWorld.step(dt, 3, 8);
            }
            // The elapsed time covers only the postInvalidate call, which is subtracted from the
            // 33 ms budget.
            long t1 = System.currentTimeMillis();
            postInvalidate();
            long t2 = System.currentTimeMillis();
            long usedTime = t2 - t1;
            if (usedTime < sleepTime) {
                try {
                    Thread.sleep(sleepTime - usedTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The loop in run() ends at its next check. The two sound methods take their not-running
     * branch from then on.
     */
    public void stopGame() {
        mRunning = false;
    }

    /**
     * Stops the loop, drops the sensors, and frees the bitmaps and the players. drawItem copes with
     * the recycled bitmaps afterwards.
     */
    public synchronized void destroyGame() {
        // Synchronized, so the bitmaps are not recycled while onDraw is using them.
        mRunning = false;

        unRegisterSensorListener();

        if (bmtBody1 != null) {
            bmtBody1.recycle();
        }
        bmtBody1 = null;
        if (bmtBody2 != null) {
            bmtBody2.recycle();
        }
        bmtBody2 = null;
        if (bmtBody3 != null) {
            bmtBody3.recycle();
        }
        bmtBody3 = null;
        if (bmtBody4 != null) {
            bmtBody4.recycle();
        }
        bmtBody4 = null;
        if (bmtBodySpot != null) {
            bmtBodySpot.recycle();
        }
        bmtBodySpot = null;
        if (mWelcomePlayer != null) {
            mWelcomePlayer.release();
        }
        mWelcomePlayer = null;
        if (mCollisionPlayer != null) {
            mCollisionPlayer.release();
        }
        mCollisionPlayer = null;
    }

    /**
     * Reused on every touch to avoid allocating a query box and callback per event.
     */
    private final AABB queryAABB = new AABB();
    private final TestQueryCallback callback = new TestQueryCallback();
    private MouseJoint mouseJoint;

    /**
     * Grabs the first dynamic piece under the finger with a mouse joint and moves the joint target
     * with the finger. On release it schedules the piece's return.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        // Touch pixels are converted to world units before the query.
        Vec2 p = BodyUtils.screen2world(new Vec2(event.getX(), event.getY()));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Query box of 1 world unit on each side of the touch point. The callback then
                // keeps only a fixture that actually contains the point.
                queryAABB.lowerBound.set(p.x - 1f, p.y - 1f);
                queryAABB.upperBound.set(p.x + 1f, p.y + 1f);
                callback.point.set(p);
                callback.fixture = null;
                mWorld.queryAABB(callback, queryAABB);
                if (callback.fixture != null) {
                    curBody = callback.fixture.getBody();
                    if (mActionListener != null) {
                        mActionListener.touch();
                    }
                    // The callback only keeps non-static fixtures, so any hit here is a piece.
                    // Touching it stops its return and float state while it is held.
                    if (curBody != null && curBody.getType() != BodyType.STATIC) {
                        mAllDynamicBodys.get(curBody).isTouched = true;
                        mAllDynamicBodys.get(curBody).backToOrigin = false;
                        mAllDynamicBodys.get(curBody).isFloat = false;
                        Log.i("SceneDebug",
                                "onTouchEvent : "
                                        + mAllDynamicBodys.get(curBody).name);
                        MouseJointDef def = new MouseJointDef();
                        def.bodyA = curBody;
                        def.bodyB = curBody;
                        def.target.set(p);
                        // Maximum joint force of 1000 times the mass, so every piece can be
                        // dragged with the same acceleration.
                        def.maxForce = 1000.0f * curBody.getMass();

                        mouseJoint = (MouseJoint) mWorld.createJoint(def);
                        curBody.setAwake(true);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            // Lifting, moving outside or cancelling removes the joint. The piece's return starts
            // after a 1000 ms delay on the handler.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                if (mouseJoint != null) {
                    mWorld.destroyJoint(mouseJoint);
                    mouseJoint = null;
                }
                if (curBody != null && curBody.getType() != BodyType.STATIC) {
                    android.os.Message msg = mHandler.obtainMessage();
                    msg.what = SIGN_RETURN;
                    Bundle data = new Bundle();
                    data.putString(BODY_NAME, mAllDynamicBodys.get(curBody).name);
                    msg.setData(data);
                    mHandler.sendMessageDelayed(msg, 1000);
                    Log.i(TAG, "onTouchEvent --> sendMessage  name is : "
                            + mAllDynamicBodys.get(curBody).name);

                    curBody = null;
                }
                return super.onTouchEvent(event);
            // Drags move only the joint's target, and the solver pulls the body toward it on the
            // next step.
            case MotionEvent.ACTION_MOVE:
                if (mouseJoint != null) {
                    mouseJoint.setTarget(p);
                }

                return super.onTouchEvent(event);
        }
        // Reached for ACTION_DOWN and ACTION_POINTER_DOWN. Returning true after a hit keeps the
        // rest of the gesture coming to this view.
        if (curBody != null) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Called every entry frame from computeEntryForce and computePosition. While running, the null
     * check creates and starts the welcome player only once.
     */
    private void startWelcomeVoice(Context context) {
        if (mRunning) {
            if (mWelcomePlayer != null) {
                return;
            }
            mWelcomePlayer = MediaPlayer.create(context,
                    R.raw.home_game_music_welcome);
            mWelcomePlayer.start();
        } else {
            if (Build.VERSION.SDK_INT >= LIMIT_VERSION) {
                mWelcomePlayer.stop();
            }
        }


    }

    /**
     * Called on every contact after entry. A new playback starts only when the previous one has
     * finished, so contacts never stack sounds.
     */
    private void startCollisionVoice(Context context) {
        if (mRunning) {
            if (mCollisionPlayer == null) {
                mCollisionPlayer = MediaPlayer.create(context,
                        R.raw.home_game_collision);
                mCollisionPlayer.start();
            } else if (!mCollisionPlayer.isPlaying()) {
                mCollisionPlayer.start();
            }
        } else {
            mCollisionPlayer.stop();
        }
    }

    public void setEntranceEventListener(EntranceEventListener listener) {
        mListener = listener;
    }

    public void setUserActionListener(UserActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Gets true when the last piece arrives on the physics path. It gets false from SIGN_ENTRY 500
     * ms later, or when the slide finishes without physics.
     */
    interface EntranceEventListener {
        boolean isEntranced(boolean entranced);
    }

    /**
     * touch() fires when a touch lands on a piece, and shake() fires on each light or violent
     * shake reading.
     */
    interface UserActionListener {
        void touch();
        void shake();
    }

    /**
     * Every return is planned to take 2.5 s, whatever the distance.
     */
    private float getReturnTime(Vec2 origin, Vec2 dest) {
        return 2.5f;
    }

    /**
     * Upward acceleration in world units/s² applied to each piece during entry.
     */
    float gravityFactor = 5f;

    /**
     * Pushes a rising piece up with force mass × 5. Once the piece's y is above its target, it
     * leaves entry mode and arms SIGN_ENTRY.
     */
    private void computeEntryForce(Body body) {
        startWelcomeVoice(mContext);
        Vec2 curPos = body.getPosition();
        BodyDescription description = mAllDynamicBodys.get(body);
        Vec2 targetPos = mDestPosition.get(description.name);
        // Smaller y is higher on screen, so this is the frame the piece first passes above its
        // target.
        if (curPos.y < targetPos.y) {
            description.isFirstEntry = false;
            description.isFloat = true;
            // Each piece that arrives resets a 500 ms timer. SIGN_ENTRY therefore fires once, 500
            // ms after the last arrival.
            mHandler.removeMessages(SIGN_ENTRY);
            android.os.Message message = mHandler.obtainMessage();
            message.what = SIGN_ENTRY;
            mHandler.sendMessageDelayed(message, 500);

            // The last piece to arrive turns on the sensors and sets gravity to (0, 50) with a
            // value of (0, 10), pulling every piece down.
            if (isAllBodyEntry()) {
                bringToFront();
                registerSensorListener();
                changeTheWorldGravity(new float[]{0, 10});
                if (mListener != null) {
                    mListener.isEntranced(true);
                }
            }

        }
        // Each piece type gets the same upward force. The spot case also logs its position and
        // mass.
        switch (description.bodyBitmapType) {
            case BODY1:

                body.applyForce(new Vec2(0.0f, -body.getMass() * gravityFactor), curPos);

                break;
            case BODY2:
                body.applyForce(new Vec2(0.0f, -body.getMass() * gravityFactor), curPos);
                break;
            case BODY3:
                body.applyForce(new Vec2(0.0f, -body.getMass() * gravityFactor), curPos);
                break;
            case BODY4:
                body.applyForce(new Vec2(0.0f, -body.getMass() * gravityFactor), curPos);
                break;
            case BODYSOPT:
                body.applyForce(new Vec2(0.0f, -body.getMass() * gravityFactor), curPos);
                Log.i(TAG, "bodyspot :  curPos.x " + curPos.x + "  curPos : "
                        + curPos.y + "  targetPosition x : " + targetPos.x
                        + "   y : " + targetPos.y);
                Log.i(TAG, "bodyspot.mass : " + body.getMass());
                break;
        }
    }

    /**
     * Slides a piece up by 20 px per call until it reaches its target, then pins it there.
     * Example: start y 700, target 400 takes 15 calls.
     */
    private float[] computePosition(String name) {
        startWelcomeVoice(mContext);
        float[] position = new float[2];
        Vec2 dest = mDestPosition.get(name);
        Vec2 cur = mCurPosition.get(name);
        // The target is converted from world units to pixels to compare it with the stored pixel
        // position.
        if (dest.y * BodyUtils.RATE < cur.y) {
            cur.y -= 20;
            position[0] = cur.x;
            position[1] = cur.y;
        } else {
            // At the target, the first call while running tells the listener with false. Clearing
            // mRunning also ends the run loop.
            position[0] = dest.x * BodyUtils.RATE;
            position[1] = dest.y * BodyUtils.RATE;
            if (mRunning && mListener != null) {
                mListener.isEntranced(false);
            }
            mRunning = false;
        }
        Log.i("SceneDebug", "position[0] : " + position[0] + " position[1] : "
                + position[1]);
        return position;
    }

    /**
     * This field is not read by the methods shown.
     */
    float tmpFactor = 5f;

    /**
     * Steers a piece toward dest in world units. Within 0.05 on both axes it cancels the piece's
     * velocity and marks it floating. Otherwise it applies a force planned to reach dest in 2.5 s.
     */
    private void computeBackForce(Body body, Vec2 dest) {
        if (Math.abs(body.getPosition().x - dest.x) < 0.05
                && Math.abs(body.getPosition().y - dest.y) < 0.05) {

            // An impulse of -velocity × mass changes velocity by exactly -velocity, so the piece
            // stops dead.
            body.applyLinearImpulse(new Vec2(-body.getLinearVelocity().x * body.getMass(),
                            -body.getLinearVelocity().y * body.getMass()),
                    body.getPosition());
            Log.i(TAG, "body.getPosition() : x--> " + body.getPosition().x
                    + "  y--> " + body.getPosition().y + "  dest : x--> "
                    + dest.x + "  y--> " + dest.y + " name : "
                    + mAllDynamicBodys.get(body).name);
            mAllDynamicBodys.get(body).isFloat = true;
        } else {
            Vec2 ret = new Vec2();
            Vec2 curVelocity = body.getLinearVelocity();
            Vec2 curPosition = body.getPosition();
            float time = getReturnTime(curPosition, dest);
            float xLength = BodyUtils.getXLength(curPosition, dest);
            // From d = v t + a t² / 2, the needed acceleration is a = 2 (d - v t) / t². Gravity is
            // subtracted so that gravity plus this force gives a. Example: d 2, v 0, gravity 50
            // gives 0.64 - 50 = -49.36 on y.
            ret.x = (2 * (xLength - curVelocity.x * time) / (time * time) - mWorld
                    .getGravity().x);
            float yLength = BodyUtils.getYLength(curPosition, dest);
            ret.y = (2 * (yLength - curVelocity.y * time) / (time * time) - mWorld
                    .getGravity().y);
            ret.x *= body.getMass();
            ret.y *= body.getMass();
            body.applyForce(ret, body.getPosition());
        }
    }

    /**
     * Point query for onTouchEvent. It keeps the first non-static fixture that contains the point,
     * or leaves fixture null.
     */
    class TestQueryCallback implements QueryCallback {
        public final Vec2 point = new Vec2();
        public Fixture fixture = null;

        public TestQueryCallback() {

        }

        @Override
        public boolean reportFixture(Fixture argFixture) {

            Body body = argFixture.getBody();
            // Static walls overlapping the query box are ignored.
            if (body.getType() != BodyType.STATIC) {
                boolean inside = argFixture.testPoint(point);
                if (inside) {
                    fixture = argFixture;

                    // We are done, terminate the query.
                    return false;
                }
            }

            // Continue the query.
            return true;
        }

    }

    /**
     * The accelerometer picks one of three modes by magnitude, and the gravity sensor sets world
     * gravity and the draw angle.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // Violent above 30 m/s²: the impulse is ten times the reading, with x negated like
            // gravity, and it keeps acting until SIGN_RETURN_ALL fires 2 s after the last such
            // reading.
            if (isAccelerating(event, ACCELERATION_THRESHOLD)) {

                mImpulse.set(-event.values[0]*10f, event.values[1]*10f);
                if (mActionListener != null) {
                    mActionListener.shake();
                }
                mHandler.removeMessages(SIGN_RETURN_ALL);
                android.os.Message msg = mHandler.obtainMessage();
                msg.what = SIGN_RETURN_ALL;
                mHandler.sendMessageDelayed(msg, 2000);
                isViolentShake = true;
                breakBodyFloatState();
            } else if (isAccelerating(event, ACCELERATION_THRESHOLD / 2) & !isViolentShake) {

                // Light above 15 m/s² unless a violent shake is running: a tenth of the reading,
                // used for one frame.
                mImpulse.set(-event.values[0]/ 10, event.values[1]/10);
                isLightShake = true;
                if (mActionListener != null) {
                    mActionListener.shake();
                }
                breakBodyFloatState();

            } else {
                // At rest, the magnitude is about 9.8, so the raw reading becomes the push on
                // touched pieces, except during a violent shake.
                if (!isViolentShake) {
                    mImpulse.set(-event.values[0], event.values[1]);
                }
            }
        }

        // Gravity readings keep updating world gravity and rotation for as long as the listener is
        // registered.
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            changeTheWorldGravity(event.values);
            computeTheAngle(event.values);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Per-piece state read and changed by drawItem, the touch code, the handler and the sensor
     * code.
     */
    class BodyDescription {
        /**
         * The defaults put a new piece in entry mode, with return and touched pushes enabled once
         * entry ends.
         */
        public boolean isTouched = true;
        public boolean backToOrigin = true;
        public boolean isFirstEntry = true;
        /**
         * Set when a piece settles or arrives, and cleared by touch or shake.
         */
        public boolean isFloat = false;
        public String name;
        public BodyBitmapType bodyBitmapType;
        public float height;
        public float width;
    }

    public enum BodyBitmapType {
        BODY1,
        BODY2,
        BODY3,
        BODY4,
        BODYSOPT
    }

    /**
     * True when no piece is still in entry mode. An empty map, before onLayout, also gives true.
     */
    private boolean isAllBodyEntry() {
        Set<Map.Entry<Body, BodyDescription>> entry = mAllDynamicBodys.entrySet();
        Iterator<Map.Entry<Body, BodyDescription>> iterator = entry.iterator();
        while (iterator.hasNext()) {
            BodyDescription tmp = iterator.next().getValue();
            if (tmp.isFirstEntry) {
                return false;
            }
        }

        return true;

    }

    /**
     * Clears the float flag on every piece, as each shake does.
     */
    private void breakBodyFloatState() {
        Set<Map.Entry<Body, BodyDescription>> entry = mAllDynamicBodys.entrySet();
        Iterator<Map.Entry<Body, BodyDescription>> iterator = entry.iterator();
        while (iterator.hasNext()) {
            BodyDescription tmp = iterator.next().getValue();
            tmp.isFloat = false;
        }
    }

    /**
     * Compares the length of the three-axis reading with threshold. Example: (0, 0, 9.8) gives
     * 9.8, below both 15 and 30.
     */
    private boolean isAccelerating(SensorEvent event, int threshold) {
        // 坐标轴对应于手机的方向：竖直向上，值为正；竖直向下，值为负。
        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];
        double magnitude = Math.sqrt(ax * ax + ay * ay + az * az);
        return magnitude > threshold;
    }

    /**
     * Synchronized so that gravity is not changed during a world step. The x axis is negated, so a
     * reading of (0, 9.8) gives gravity (0, 49), straight down the screen.
     */
    private synchronized void changeTheWorldGravity(float[] value) {

        mWorld.setGravity(mGravity.set(-value[0] * ACCELERATE, value[1] * ACCELERATE));

        // Bodies that are asleep would not react to the new gravity, so every piece is woken.
        Set<Map.Entry<Body, BodyDescription>> entry = mAllDynamicBodys.entrySet();
        Iterator<Map.Entry<Body, BodyDescription>> iterator = entry.iterator();
        while (iterator.hasNext()) {
            Body body = iterator.next().getKey();
            if (body != null) {
                body.setAwake(true);
            }
        }
    }

    /**
     * Turns the gravity vector's x and y into a degree angle by quadrant. Example: x = y = 4.9
     * gives 45, and x 5, y -5 gives 135. A reading with x or y equal to zero falls to the last
     * branch.
     */
    private void computeTheAngle(float[] coordinate) {
        float x = coordinate[0];
        float y = coordinate[1];
        if (x > 0 && y > 0) {
            mAngle = (float) (Math.atan(x / y) * 180.0 / Math.PI);
        } else if (x > 0 && y < 0) {
            mAngle = (float) (Math.atan(-y / x) * 180.0 / Math.PI) + 90;
        } else if (x < 0 && y < 0) {
            mAngle = (float) (Math.atan(x / y) * 180.0 / Math.PI) + 180;
        } else {
            mAngle = (float) (Math.atan(-y / x) * 180.0 / Math.PI) + 270;
        }
    }

}
