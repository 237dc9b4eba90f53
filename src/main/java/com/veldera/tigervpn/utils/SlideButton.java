/*
 * A SeekBar used as a slide-to-confirm control. A press is accepted only when it starts on the
 * thumb. On release, the bar animates fully to one end and tells the listener whether the slide
 * counted (handleSlide) or not (handleCanceled). An inverse mode starts the bar at 100 and expects
 * a slide toward 0. Setters return this so they can be chained after construction.
 */
package com.veldera.tigervpn.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.jetbrains.annotations.NotNull;

public class SlideButton extends SeekBar {

    private SlideButtonListener listener;
    private boolean inverse = false;
    /**
     * Progress threshold a release must pass to count as a slide. With the default of 90, the
     * normal mode needs more than 90 and the inverse mode needs less than 10.
     */
    private int offset = 90;
    /**
     * Milliseconds of animation per progress step.
     */
    private long animationTick = 5;
    private Drawable thumb;

    public SlideButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * The thumb is kept here because onTouchEvent hit-tests against its bounds, so it must be set
     * before the first touch.
     */
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }

    /**
     * Halves the current thumb offset.
     */
    public SlideButton correctThumbOffset(){
        setThumbOffset(getThumbOffset() / 2);
        return this;
    }

    /**
     * Moves the bar to its resting end: 100 when inverse, 0 otherwise.
     */
    public SlideButton setInverse(boolean inverse){
        if(inverse){
            setProgress(100);
        } else {
            setProgress(0);
        }

        this.inverse = inverse;
        return this;
    }

    public SlideButton setOffset(int offset){
        this.offset = offset;
        return this;
    }

    public void setSlideButtonListener(SlideButtonListener listener){
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event){
        boolean shouldCallSuperMethod;
        // Returning false for a press off the thumb tells Android this view does not want the rest
        // of that gesture, so dragging can only begin on the thumb.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(thumb.getBounds().contains((int)event.getX(), (int)event.getY())) {
                super.onTouchEvent(event);
                shouldCallSuperMethod = true;
            } else {
                shouldCallSuperMethod = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if(!inverse){
                if(getProgress() > offset){
                    animateToMax();
                    handleSlide();
                } else {
                    animateToMin();
                    handleCanceled();
                }
            } else {
                // The inverse threshold is 100 - offset, for example 10 with the default offset of
                // 90.
                if(getProgress() < (100 - offset)){
                    animateToMin();
                    handleSlide();
                } else {
                    animateToMax();
                    handleCanceled();
                }

            }
            shouldCallSuperMethod = true;
        } else {
            super.onTouchEvent(event);
            shouldCallSuperMethod = true;
        }
        return shouldCallSuperMethod;
    }

    private void animateToMin(){
        // Duration grows with the distance to travel. For example, from progress 60 the animation
        // to 0 takes 5 × 60 = 300 ms.
        long animDuration = animationTick * getProgress();
        ValueAnimator animToMin = ValueAnimator.ofInt(getProgress(), 0);
        animToMin.setDuration(animDuration);
        animToMin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animToMin.start();
    }

    private void animateToMax(){
        // Distance is measured up to getMax(). From progress 95 with a max of 100, this gives 5 ×
        // 5 = 25 ms.
        long animDuration = animationTick * (getMax() - getProgress());
        ValueAnimator animToMax = ValueAnimator.ofInt(getProgress(), getMax());
        animToMax.setDuration(animDuration);
        animToMax.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animToMax.start();
    }

    private void handleSlide() {
        listener.handleSlide();
    }

    private void handleCanceled(){
        listener.handleCanceled();
    }

    public interface SlideButtonListener {
        void handleSlide();
        void handleCanceled();
    }
}
