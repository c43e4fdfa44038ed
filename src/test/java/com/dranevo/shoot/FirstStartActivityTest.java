/*
 * Robolectric tests of the first start slides. Swipes move between slides through GestureListener.
 * A left swipe on the last slide, or the done button, finishes the activity and stores firststart
 * as false. The current slide index must survive recreation.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirstStartActivityTest {

    /** A quick horizontal swipe across the screen, from x = fromX to x = toX. */
    private static void swipe(FirstStartActivity activity, float fromX, float toX) {
        // Sends a down, four moves 10 ms apart and an up 40 ms after the down, all at y = 100.
        // From 300 to 20 the moves fall at 230, 160, 90 and 20. That gives a horizontal fling with
        // negative velocityX, which GestureListener turns into showNextSlide.
        long start = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int step = 1; step <= 4; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10,
                    MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, 100, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void swipesShowTheNextAndPreviousSlidesAndTheLastOneEnds() {
        FirstStartActivity activity = Robolectric.setupActivity(FirstStartActivity.class);
        View second = activity.findViewById(R.id.first_start_slide_2);
        // Only the first slide shows at start; indices count from 0, so the second slide is index
        // 1.
        assertEquals(View.INVISIBLE, second.getVisibility());

        swipe(activity, 300, 20);
        assertEquals(1, activity.currentSlide);
        assertEquals(View.VISIBLE, second.getVisibility());

        swipe(activity, 20, 300);
        assertEquals(0, activity.currentSlide);

        // Three more left swipes from slide 0 reach indices 1, 2 and 3; index 3 is the fourth and
        // last slide, so the next left swipe ends the first start.
        for (int slide = 1; slide <= 3; slide++) {
            swipe(activity, 300, 20);
            assertEquals(slide, activity.currentSlide);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.first_start_slide_4).getVisibility());
        swipe(activity, 300, 20);
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("firststart", true));
    }

    @Test
    public void doneEndsTheFirstStart() {
        FirstStartActivity activity = Robolectric.setupActivity(FirstStartActivity.class);
        // Called directly with a null view, so onDoneClick must not use its argument.
        activity.onDoneClick(null);
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("firststart", true));
    }

    @Test
    public void theSlideShownIsRestoredAfterRecreation() {
        ActivityController<FirstStartActivity> controller = Robolectric.buildActivity(FirstStartActivity.class).setup();
        // Two calls from slide 0 give index 2; after recreate the third slide must be visible and
        // the fourth still hidden.
        controller.get().showNextSlide();
        controller.get().showNextSlide();
        FirstStartActivity recreated = controller.recreate().get();
        assertEquals(2, recreated.currentSlide);
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.first_start_slide_3).getVisibility());
        assertEquals(View.INVISIBLE, recreated.findViewById(R.id.first_start_slide_4).getVisibility());
    }
}
