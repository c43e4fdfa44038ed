/*
 * Runs a first-start walkthrough made of a base layout and three overlay slides stacked on top of
 * it. The currentSlide index tracks how many overlays are showing. showNextSlide and
 * showPreviousSlide fade overlays in or out over 300 ms and move that index by one. The index is
 * saved in the instance state and rebuilt on restore. Finishing from the last slide or through
 * onDoneClick stores "firststart" as false in the default shared preferences and closes the
 * activity.
 */
package com.dranevo.shoot;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class FirstStartActivity extends Activity
{
    /**
     * Ranges from 0 to 3. At 0 only the base layout shows; each higher value means one more
     * overlay, from first_start_slide_2 through first_start_slide_4, is visible. It is saved under
     * "mSlide".
     */
    int currentSlide;
    /**
     * Scratch reference to the overlay last looked up; each method assigns it again before use.
     */
    RelativeLayout slideView;

    /**
     * Fades out the topmost overlay and lowers the index by one. For example, at 2 slide_3 fades
     * out and the index becomes 1. The view stays VISIBLE at alpha 0, which is why showNextSlide
     * resets alpha before fading a slide back in.
     */
    final void showPreviousSlide()
    {
        if (currentSlide > 0)
        {
            switch (currentSlide)
            {
                case 1:
                    slideView = (RelativeLayout) findViewById(R.id.first_start_slide_2);
                    slideView.animate().alpha(0.0f).setDuration(300).setStartDelay(0).start();
                    currentSlide = 0;
                    break;
                case 2:
                    slideView = (RelativeLayout) findViewById(R.id.first_start_slide_3);
                    slideView.animate().alpha(0.0f).setDuration(300).setStartDelay(0).start();
                    currentSlide = 1;
                    break;
                case 3:
                    slideView = (RelativeLayout) findViewById(R.id.first_start_slide_4);
                    slideView.animate().alpha(0.0f).setDuration(300).setStartDelay(0).start();
                    currentSlide = 2;
                    break;
                default:
                    Log.w("FirstStartActivity", "Bad slide: " + currentSlide);
            }
        }
    }

    // Fades in the next slide; on the last slide, marks the first start as done and closes.
    final void showNextSlide()
    {
        if (currentSlide < 4)
        {
            switch (currentSlide)
            {
                case 0:
                    slideView = (RelativeLayout) findViewById(R.id.first_start_slide_2);
                    // Setting alpha to 0 before making the view visible keeps it from showing
                    // fully opaque for a frame before the fade starts.
                    slideView.setAlpha(0.0f);
                    slideView.setVisibility(View.VISIBLE);
                    slideView.animate().alpha(1.0f).setDuration(300).setStartDelay(0).start();
                    currentSlide = 1;
                    break;
                case 1:
                    slideView = (RelativeLayout) findViewById(R.id.first_start_slide_3);
                    slideView.setAlpha(0.0f);
                    slideView.setVisibility(View.VISIBLE);
                    slideView.animate().alpha(1.0f).setDuration(300).setStartDelay(0).start();
                    currentSlide = 2;
                    break;
                case 2:
                    slideView = (RelativeLayout) findViewById(R.id.first_start_slide_4);
                    slideView.setAlpha(0.0f);
                    slideView.setVisibility(View.VISIBLE);
                    slideView.animate().alpha(1.0f).setDuration(300).setStartDelay(0).start();
                    currentSlide = 3;
                    break;
                case 3:
                    // Moving forward from the last overlay writes the same flag as onDoneClick and
                    // closes the activity instead of advancing.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("firststart", false).apply();
                    finish();
                    break;
                default:
                    Log.w("FirstStartActivity", "Bad slide: " + currentSlide);
            }
        }
    }

    /**
     * super is never called here, so at slide 0 the back button does nothing and cannot leave the
     * walkthrough.
     */
    @Override public void onBackPressed()
    {
        if (currentSlide > 0)
            showPreviousSlide();
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.application_label), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_application), getResources().getColor(R.color.pink)));
        setContentView(R.layout.activity_first_start);
        currentSlide = 0;

        // The index was set to 0 just above, so a fresh start stays at 0 and only a saved bundle
        // changes it.
        if (savedInstanceState != null)
            this.onRestoreInstanceState(savedInstanceState);

        gestureDetector = new GestureDetector(this, new GestureListener(this));
    }

    /**
     * Skips the remaining slides by storing the same completion flag as the last step of
     * showNextSlide.
     */
    public void onDoneClick(View view)
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("firststart", false).apply();

        finish();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is absent, which restores to the base slide.
        currentSlide = savedInstanceState.getInt("mSlide");
        // The checks add up: a saved value of 3 makes all three overlays visible at full alpha,
        // matching what showNextSlide leaves after three steps.
        if (currentSlide > 0)
        {
            slideView = (RelativeLayout) findViewById(R.id.first_start_slide_2);
            slideView.setAlpha(1.0f);
            slideView.setVisibility(View.VISIBLE);
        }
        if (currentSlide >= 2)
        {
            slideView = (RelativeLayout) findViewById(R.id.first_start_slide_3);
            slideView.setAlpha(1.0f);
            slideView.setVisibility(View.VISIBLE);
        }
        if (currentSlide >= 3)
        {
            slideView = (RelativeLayout) findViewById(R.id.first_start_slide_4);
            slideView.setAlpha(1.0f);
            slideView.setVisibility(View.VISIBLE);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("mSlide", currentSlide);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch goes to the gesture detector first. Its result is ignored, and the base
        // class result is returned.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private GestureDetector gestureDetector;
}
