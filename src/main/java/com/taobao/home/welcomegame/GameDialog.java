/*
 * Shows a full-screen dialog that plays a looping character animation over a physics game scene
 * and reports opening and exit statistics. init inflates the layout, builds the frame animation
 * and wires the scene's entrance and user-action callbacks to a chain of view animations that
 * Handler messages advance one second apart. In that chain the clue word appears, then the exit
 * button grows in, then the clue word fades. show and dismiss bracket a timed session, and a
 * static flag stops a second dialog from showing while one is up. dismiss also releases the
 * bitmaps and frame animation.
 */
package com.taobao.home.welcomegame;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taobao.statistic.TBS;
import com.taobao.tao.Globals;

import java.lang.reflect.Field;

/**
 * 游戏界面
 */
@SuppressLint("InflateParams") 
public class GameDialog extends Dialog implements android.view.View.OnClickListener {
	
	GameScene mGameScene; //游戏自定义View
	Button mExitButton; //退出按钮
	CustomFrameLayout mParentView; //开场动画自定义View
	FrameLayout mContainer;
	ImageView mDrawableView; //帧动画
	ImageView mTmpImageView;//过渡帧动画
	ImageView mCluesWord; //提示字眼
	AnimationDrawable mAD;//帧动画
	Context mContext;
	/**
	 * Static, so it is shared by every instance: while any GameDialog is showing, show() on
	 * another returns at once. Cleared in dismiss and onDetachedFromWindow.
	 */
	private static boolean is_show = false;
	Animation mLittleAnimation = null; //缩小动画
	Animation mBigAnimation = null; //放大动画
	Animation mAppearAnimation = null;//提示字眼出现动画
	Animation mDisappearAnimation = null;//提示字眼消失动画
	Handler mHandler;
	DialogInterface.OnDismissListener mListener;
	Bitmap mBackGroundBitmap; //背景提色块
	/**
	 * Message codes for mHandler; each drives one delayed step of the entrance and exit sequence.
	 */
	private static final int SIGN_DISMISS = 1;
	private static final int SIGN_REMOVE_CLUESWORD = 2;
	private static final int SIGN_START_SETUP = 3;
	long startTime;
	long endTime;
	//埋点事件id
	private static final int EVENTID_OPEN = 19999;
	private static final int EVENTID_EXIT = 2101;
	/**
	 * Set in show to Home when a dismiss listener was registered, otherwise Discovery, and sent
	 * again in the exit event.
	 */
	String fromPage;
	/**
	 * isShaked and isClicked record whether the scene reported any shake or touch; they are only
	 * read when building the exit event.
	 */
	boolean isShaked = false;
	boolean isClicked = false;
	boolean isShowAnimation = false;
	/**
	 * Set by the first entrance callback so the switch from the transitional view to the main one
	 * happens once.
	 */
	boolean isEntry = false; 
	public GameDialog(Context context) {
		super(context, R.style.Dialog_Fullscreen);
		mContext = context;
		init(context);
	}
	  //使用应用的ClassLoader的Context包装类
    private class MyContextWrapper extends ContextWrapper {  
        public MyContextWrapper(Context base) {  
            super(base);  
        }  
       
        /**
         * Inflation through this wrapper loads the layout's custom view classes with the
         * application's ClassLoader instead of the dialog context's.
         */
        public ClassLoader getClassLoader(){  
            return Globals.getApplication().getClassLoader();  
        }    
    } 
    @SuppressLint("HandlerLeak")
	private void init(Context context){
    	LayoutInflater inflater = LayoutInflater.from(context);
    	/* 通过反射替换LayoutInflater的mContext */  
            try {  
                // The inflater's private mContext is swapped by reflection; if the field is
                // missing or inaccessible, the trace is printed and inflation goes ahead with the
                // plain context.
                Field field = LayoutInflater.class.getDeclaredField("mContext");  
                field.setAccessible(true);  
                field.set(inflater, new MyContextWrapper(context));  
            } catch (NoSuchFieldException e) {  
                e.printStackTrace();  
            } catch (IllegalAccessException e) {  
                e.printStackTrace();  
            }  
    	View view = inflater.inflate(R.layout.home_simple_popup_window, null);
    	setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    	mContainer = (FrameLayout)view.findViewById(R.id.home_game_container);
    	mContainer.setBackgroundColor(0);
    	mDrawableView = (ImageView)view.findViewById(R.id.persons_animation);
    	mTmpImageView = (ImageView)view.findViewById(R.id.tmp_animation);
    	mCluesWord = (ImageView)view.findViewById(R.id.home_cluesword);
    	DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
    	ViewGroup.LayoutParams params = mDrawableView.getLayoutParams();
    	// Both animation views span the full screen width and a third of its height, e.g. 640 px
    	// on a 1920 px tall screen.
    	params.height = screenHeight/3;
    	params.width = screenWidth;
    	ViewGroup.LayoutParams params2 = mTmpImageView.getLayoutParams();
    	params2.height = screenHeight/3;
    	params2.width = screenWidth;
    			// Eleven frames of 70 ms each, looping because setOneShot is false, so one cycle
    			// lasts 770 ms. The same drawable later moves from mTmpImageView to mDrawableView.
    			mAD = new AnimationDrawable();
    			mAD.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_person_00000)),70);
    			mAD.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_person_00001)),70);
    			mAD.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_person_00002)),70);
    			mAD.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_person_00003)),70);
    			mAD.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_person_00004)),70);
    			mAD.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_person_00005)),70);
    			mAD.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_person_00006)),70);
    			mAD.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_person_00007)),70);
    			mAD.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_person_00008)),70);
    			mAD.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_person_00009)),70);
    			mAD.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_person_00010)),70);
            	mAD.setOneShot(false);
    	 mParentView = (CustomFrameLayout)view.findViewById(R.id.home_game_parent);
         mBackGroundBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home_game_bg);
         mParentView.setBackgroundDrawable(new BitmapDrawable(mBackGroundBitmap));
         mDrawableView.setVisibility(View.INVISIBLE);
         mTmpImageView.setImageDrawable(mAD);
         // Started through post so it begins after the view is attached to the window.
         mTmpImageView.post(new Runnable() {
			
			@Override
			public void run() {
					mAD.start();

			}
		 });
         mGameScene = (GameScene) view.findViewById(R.id.gameScene1);
         mGameScene.setEntranceEventListener(new GameScene.EntranceEventListener() {
			
			@Override
			public boolean isEntranced(boolean entranced) {
				// Only the first call switches views and returns true; every later call returns
				// false.
				if(isEntry){
					return false;
				}else{
				// Below LIMIT_VERSION the exit button appears at once. Otherwise the clue word
				// appears first, and its animation listener brings the button in later.
				if(Build.VERSION.SDK_INT < GameScene.LIMIT_VERSION){//低版本
					mExitButton.startAnimation(mBigAnimation);
					mExitButton.setVisibility(View.VISIBLE);
				}else{
					mCluesWord.startAnimation(mAppearAnimation);//显示提示字眼
					mCluesWord.setVisibility(View.VISIBLE);
				}
				// The drawable is taken off the transitional view and stopped before being set on
				// mDrawableView and restarted, so only one view shows it.
				mTmpImageView.setVisibility(View.GONE);
				mTmpImageView.setImageDrawable(null);
				mAD.stop();
				mDrawableView.setVisibility(View.VISIBLE);
				mDrawableView.setImageDrawable(mAD);
				mDrawableView.post(new Runnable() {
					
					@Override
					public void run() {
							mAD.start();
						
					}
				});
				isEntry = true;
				return true;
				}
			}
		});
         mGameScene.setUserActionListener(new GameScene.UserActionListener() {
			
			@Override
			public void touch() {
				isClicked = true;
				
			}
			
			@Override
			public void shake() {
				isShaked = true;
				
			}
		});
         
         mExitButton = (Button)view.findViewById(R.id.home_game_exit);
         mExitButton.setOnClickListener(this);
         

         mLittleAnimation = AnimationUtils.loadAnimation(mContext,
                 R.anim.scale_shrink);

  
         mBigAnimation = AnimationUtils.loadAnimation(mContext,
                 R.anim.scale_enlarge);
         // Once the button has finished growing, newer SDKs hide the clue word one second later.
         mBigAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(Build.VERSION.SDK_INT >= GameScene.LIMIT_VERSION){

						Message message = mHandler.obtainMessage();
						message.what = SIGN_REMOVE_CLUESWORD;
						mHandler.sendMessageDelayed(message, 1000);
					
				}
				
			}
		});
         mAppearAnimation = AnimationUtils.loadAnimation(mContext,
                 R.anim.cluesword_appear_anim);
         // One second after the clue word has appeared, the exit button is shown.
         mAppearAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Message message = mHandler.obtainMessage();
				message.what = SIGN_START_SETUP;
				mHandler.sendMessageDelayed(message, 1000);
			}
		});
         mDisappearAnimation = AnimationUtils.loadAnimation(mContext,
                 R.anim.cluesword_disappear_anim);
         // mHandler is assigned after this call; the listeners above use it only when an animation
         // ends, by which time it is set.
         mGameScene.start();
         // Created on the thread running init, so every step below runs on that thread's looper.
         mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case SIGN_DISMISS:
					dismiss();
					break;
				case SIGN_REMOVE_CLUESWORD:
					mCluesWord.clearAnimation();
					mCluesWord.startAnimation(mDisappearAnimation);//隐藏提示字眼
					mCluesWord.setVisibility(View.INVISIBLE);
					break;
				case SIGN_START_SETUP:
					mExitButton.startAnimation(mBigAnimation);
					mExitButton.setVisibility(View.VISIBLE);
					break;
				}
			}
        	 
         };
    }
	
		/**
		 * 释放帧动画
		 */
		private void releaseAnimationDrawable(AnimationDrawable animationDrawable)  
	    {  
	        // Stops playback, recycles each frame's bitmap and clears the drawable callbacks so
	        // the frames no longer point back at a view.
	        if (animationDrawable != null)  
	        {  
	            animationDrawable.stop();  
	            for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++)  
	            {  
	                Drawable frame = animationDrawable.getFrame(i);  
	                if (frame instanceof BitmapDrawable)  
	                {  
	                    ((BitmapDrawable)frame).getBitmap().recycle();  
	                }  
	                frame.setCallback(null);  
	            }  
	            animationDrawable.setCallback(null);  
	            animationDrawable = null;  
	        }  
	    }
	@Override
	public void show() {
		// Returns at once while any GameDialog instance is showing.
		if(is_show){
			return;
		}
		is_show = true;
		super.show();
		// The source is taken from whether setOnDismissListener was called before show: with a
		// listener it is Home, without one Discovery.
		if(mListener != null){
			TBS.Ext.commitEvent("Page_Openning", EVENTID_OPEN, null, null, null, new String[]{"from=Home"});
			fromPage = "Home";
		}else{
			TBS.Ext.commitEvent("Page_Openning", EVENTID_OPEN, null, null, null, new String[]{"from=Discovery"});
			fromPage = "Discovery";
		}
		// Start of the session whose length dismiss reports.
		startTime = System.currentTimeMillis();
		
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		mGameScene.destroyGame();
		is_show = false;
		// mDrawableView lets go of mAD before releaseAnimationDrawable recycles its bitmaps, so no
		// view is left drawing a recycled frame.
		mDrawableView.setImageDrawable(null);
		releaseAnimationDrawable(mAD);
		mAD = null;
		mParentView.destroyBitmap();
		endTime = System.currentTimeMillis();
		// Whole seconds, truncated: 65400 ms reports time=65.
		int time = (int) ((endTime - startTime)/1000);
		// Example: from=Home,time=65,isPlayable=true,isClicked=true,isThrowed=false.
		String eventArgs = "from="+fromPage+",time="+time+",isPlayable=true"+",isClicked="+isClicked+",isThrowed="+isShaked;
		TBS.Ext.commitEvent("Page_Openning", EVENTID_EXIT, "Button-ExitJiemu", null, null, new String[]{eventArgs});
		// A pending clue-word removal is cancelled so it cannot run on views that are being torn
		// down.
		mHandler.removeMessages(SIGN_REMOVE_CLUESWORD);
		mCluesWord.clearAnimation();
		mCluesWord.setImageDrawable(null);
		mExitButton.setBackgroundDrawable(null);
		mContainer.setBackgroundDrawable(null);
		mCluesWord.setVisibility(View.INVISIBLE);
		if(mBackGroundBitmap != null){
			mBackGroundBitmap.recycle();
			mBackGroundBitmap = null;
		}
		System.gc();
	}
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The window also goes when the host activity is destroyed without dismiss().
		is_show = false;
	}
	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		// Kept so show can tell which page opened the dialog; the listener is still passed on to
		// Dialog.
		mListener = listener;
		super.setOnDismissListener(listener);
	}
	
	/**
	 * Left empty, so the back key does not close the dialog; only the exit button does.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public void onClick(View v) {
    	if(v.getId() == R.id.home_game_exit){
    		// Hides the game views and stops the scene and animation at once, then dismisses after
    		// one second, giving the parent view's closing animation that long to play.
    		mParentView.startAnimation(false);
    		mGameScene.setVisibility(View.INVISIBLE);
    		mExitButton.setVisibility(View.INVISIBLE);
    		mDrawableView.setVisibility(View.INVISIBLE);
    		mCluesWord.setVisibility(View.INVISIBLE);
    		mGameScene.destroyGame();
    		mAD.stop();
			Message message = mHandler.obtainMessage();
			message.what = SIGN_DISMISS;
			mHandler.sendMessageDelayed(message, 1000);
    	}
	}
	
    private void screenOn() {
    	mGameScene.start();
    }
    
    private void screenOff() {
    	mGameScene.stopGame();
    }
    /**
     * The first focus gain is skipped because init has already started the scene.
     */
    boolean isFirstCreate = true;
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Below LIMIT_VERSION, focus changes leave the scene running.
		if(Build.VERSION.SDK_INT >= GameScene.LIMIT_VERSION){
	        if (hasFocus) {
	        	if(isFirstCreate){
	        		isFirstCreate = false;
	        	}else{
	        		screenOn();
	        	}
	        } else {
	        	// Losing focus stops the scene; regaining it restarts the scene through screenOn.
	        	screenOff();
	        }
		}
    }
}
