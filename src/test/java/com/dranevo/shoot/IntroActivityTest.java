package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private boolean firstStart(IntroActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("firststart", true);
    }

    @Test
    public void swipingToTheLastSlideEndsTheIntro() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        ViewPager pager = activity.findViewById(R.id.intro_view_pager);
        for (int slide = 1; slide < 5; slide++) {
            pager.setCurrentItem(slide, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(activity.isFinishing());
        }
        // The last indicator slide shows the done button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro_done_btn).getVisibility());

        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(firstStart(activity));
    }

    @Test
    public void doneMarksTheFirstStartDoneAndClosesAfterItsAnimation() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        activity.findViewById(R.id.intro_done_btn).performClick();
        assertFalse(firstStart(activity));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheFirstSlideStays() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        ViewPager pager = activity.findViewById(R.id.intro_view_pager);
        pager.setCurrentItem(2, false);
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0, false);
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tappingASlideImageShowsItsToast() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        ViewPager pager = activity.findViewById(R.id.intro_view_pager);
        pager.findViewWithTag("3").findViewById(R.id.intro_slide_img).performClick();
        assertEquals(activity.getString(R.string.intro_slide_4_toast), ShadowToast.getTextOfLatestToast());
    }
}
