package com.taobao.home.welcomegame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

/**
 * 开场动画自定义View: the dialog's root, which plays the opening and exit animations.
 */
public class CustomFrameLayout extends FrameLayout {

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * true plays the opening animation (the view grows in), false the exit one (the view shrinks
     * away and stays hidden).
     */
    public void startAnimation(boolean isOpening) {
        startAnimation(AnimationUtils.loadAnimation(getContext(),
                isOpening ? R.anim.scale_enlarge : R.anim.scale_shrink));
    }

    /**
     * Lets go of the background bitmap, which the caller recycles next.
     */
    public void destroyBitmap() {
        // The background is cleared first so the view never draws the bitmap after it is recycled,
        // which Android refuses.
        setBackgroundDrawable(null);
    }
}
