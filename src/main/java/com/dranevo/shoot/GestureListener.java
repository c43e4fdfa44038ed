package com.dranevo.shoot;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Swipes through the first start slides: a swipe to the left shows the next slide, a swipe to
 * the right the previous one.
 */
final class GestureListener extends GestureDetector.SimpleOnGestureListener
{
    private final FirstStartActivity activity;

    GestureListener(FirstStartActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Returning true claims the down event; without it the detector drops the rest of the gesture
     * and onFling never fires.
     */
    @Override public boolean onDown(MotionEvent event)
    {
        return true;
    }

    @Override public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY)
    {
        // Flings at least as vertical as horizontal, including equal speeds, are left unhandled.
        if (Math.abs(velocityX) <= Math.abs(velocityY))
            return false;
        // Negative velocityX means the finger moved left.
        if (velocityX < 0)
            activity.showNextSlide();
        else
            activity.showPreviousSlide();
        return true;
    }
}
