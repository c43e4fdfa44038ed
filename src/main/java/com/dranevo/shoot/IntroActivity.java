/*
 * Runs a six-page swipe intro in a ViewPager and records in default shared preferences that the
 * intro has been seen before closing. An adapter inflates one layout per page. On each scroll step
 * the page transformer drives the alpha of background views, the scale of indicator dots and the
 * done button, and fades and slides each page's title, image and texts. It compares each page's
 * tag with the current item index to decide which page drives those shared views. The done button
 * leaves with an animation, and settling on the sixth page leaves without one; both paths go
 * through exitIntro.
 */
package com.dranevo.shoot;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

public class IntroActivity extends Activity {
    private ViewPager viewPager;
    /**
     * Scale of the current indicator dot when its page is fully centred; dots shrink back toward 1
     * as their page scrolls away.
     */
    private final float peekScale = 1.75f;

    /**
     * There are six layouts but only five background and five indicator ids, so the sixth page has
     * no entries of its own, and centring it ends the intro.
     */
    private int[] slideLayouts = {
            R.layout.intro_slide_1,
            R.layout.intro_slide_2,
            R.layout.intro_slide_3,
            R.layout.intro_slide_4,
            R.layout.intro_slide_5,
            R.layout.intro_slide_6
    };

    private int[] slideBackgroundIds = {
            R.id.intro_slide_1_bg,
            R.id.intro_slide_2_bg,
            R.id.intro_slide_3_bg,
            R.id.intro_slide_4_bg,
            R.id.intro_slide_5_bg,
    };

    private int[] slideIndicatorIds = {
            R.id.intro_slide_1_indicator,
            R.id.intro_slide_2_indicator,
            R.id.intro_slide_3_indicator,
            R.id.intro_slide_4_indicator,
            R.id.intro_slide_5_indicator,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTaskDescription(new ActivityManager.TaskDescription(
                getString(R.string.application_label),
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_application),
                getResources().getColor(R.color.pink)));
        setContentView(R.layout.activity_intro);

        View rootView = getWindow().getDecorView();
        rootView.setBackgroundColor(Color.BLACK);

        viewPager = (ViewPager) findViewById(R.id.intro_view_pager);
        // A limit equal to the page count keeps every page instantiated while swiping, instead of
        // destroying and re-inflating pages.
        viewPager.setOffscreenPageLimit(slideLayouts.length);
        viewPager.setAdapter(new IntroPagerAdapter());
        ViewPager.PageTransformer pageTransformer = new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // The transformer runs for each attached page on every scroll step: position 0 is
                // the centred page, negative is to the left and positive is to the right. Pages
                // are matched by a tag equal to the index as a string.
                final Object tag = page.getTag();
                final int index = viewPager.getCurrentItem();

                // Index equals 5 only on the sixth page, which has no indicator; once that page is
                // centred at position 0, the intro exits without animation.
                if (slideIndicatorIds.length == index && 0 == position) {
                    exitIntro(false);
                }

                if (tag != null && tag.equals(String.valueOf(index))) {
                    // The current background stays opaque while its page moves left and fades
                    // while it moves right; for example, position 0.4 gives alpha 0.6.
                    final float alpha = position < 0 ? 1 : 1 - Math.abs(position);
                    findViewById(slideBackgroundIds[index]).setAlpha(alpha);

                    // Interpolates between peekScale and 1: position 0 gives 1.75, ±0.5 gives 0.5
                    // + 0.5*1.75 = 1.375, and ±1 gives 1.
                    final float scale = Math.abs(position) + (1 - Math.abs(position)) * peekScale;
                    findViewById(slideIndicatorIds[index]).setScaleX(scale);
                    findViewById(slideIndicatorIds[index]).setScaleY(scale);

                    // Neighbour dots are reset to normal size first, so only the branches below
                    // can enlarge the dot the user is dragging toward.
                    if (index > 0) {
                        findViewById(slideIndicatorIds[index - 1]).setScaleX(1);
                        findViewById(slideIndicatorIds[index - 1]).setScaleY(1);
                    }

                    if (index + 1 < slideIndicatorIds.length) {
                        findViewById(slideIndicatorIds[index + 1]).setScaleX(1);
                        findViewById(slideIndicatorIds[index + 1]).setScaleY(1);
                    }

                    // Dragging right reveals the previous page: its background turns opaque, and
                    // its dot grows from 1 toward 1.75 as the position rises toward 1.
                    if (position > 0 && index > 0) {
                        findViewById(slideBackgroundIds[index - 1]).setAlpha(1);

                        float prevScale = position < 0 ? 1 : (1 - Math.abs(position)) + Math.abs(position) * peekScale;
                        findViewById(slideIndicatorIds[index - 1]).setScaleX(prevScale);
                        findViewById(slideIndicatorIds[index - 1]).setScaleY(prevScale);
                    }

                    // Dragging left reveals the next page: its background fades in with |position|
                    // (−0.3 gives alpha 0.3), and its dot grows by the same formula.
                    if (position < 0 && index + 1 < slideIndicatorIds.length) {
                        findViewById(slideBackgroundIds[index + 1]).setAlpha(position < 0 ? Math.abs(position) : 0);

                        float nextScale = position < 0 ? (1 - Math.abs(position)) + Math.abs(position) * peekScale : 1;
                        findViewById(slideIndicatorIds[index + 1]).setScaleX(nextScale);
                        findViewById(slideIndicatorIds[index + 1]).setScaleY(nextScale);
                    }

                    // index + 1 == 4 only at index 3, so the done button fades in just while
                    // dragging toward the fifth page. On the fifth page it shows with alpha 1 −
                    // |position|, and on every other page it is hidden.
                    if (index + 1 == slideIndicatorIds.length - 1) {
                        findViewById(R.id.intro_done_btn).setAlpha(position < 0 ? Math.abs(position) : 0);
                        findViewById(R.id.intro_done_btn).setVisibility(position < 0 ? View.VISIBLE : View.INVISIBLE);
                    } else if (index == slideIndicatorIds.length - 1) {
                        findViewById(R.id.intro_done_btn).setAlpha(1 - Math.abs(position));
                        findViewById(R.id.intro_done_btn).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.intro_done_btn).setVisibility(View.INVISIBLE);
                    }
                } else if (tag == null) {
                    // A page with no tag sets the intro view's alpha to |position|: transparent
                    // when that page is centred, opaque when it is a full page away.
                    findViewById(R.id.intro).setAlpha(Math.abs(position));
                }
                View slideTitle = page.findViewById(R.id.intro_slide_title);
                if (slideTitle != null) {
                    // The factor 1.5 makes the title fade and shrink faster than the scroll:
                    // |position| 0.5 gives 0.25, and the value reaches 0 at |position| 2/3.
                    float value = 1 - Math.abs(position) * 1.5f;
                    slideTitle.setAlpha(value);
                    slideTitle.setScaleX(value);
                    slideTitle.setScaleY(value);
                }
                View slideImg = page.findViewById(R.id.intro_slide_img);
                if (slideImg != null) {
                    float value = 1 - Math.abs(position) * 1.5f;
                    slideImg.setAlpha(value);
                    slideImg.setScaleX(value);
                    slideImg.setScaleY(value);
                }

                int width = page.getWidth();
                View slideText1 = page.findViewById(R.id.intro_slide_text_1);
                if (slideText1 != null) {
                    slideText1.setAlpha(1 - Math.abs(position) * 1.5f);
                    // Texts get an extra shift of half the page offset in the direction the page
                    // moves; on a 1080-pixel page at position 0.5, that is 270 pixels further.
                    slideText1.setTranslationX(width * position / 2);
                }
                View slideText2 = page.findViewById(R.id.intro_slide_text_2);
                if (slideText2 != null) {
                    slideText2.setAlpha(1 - Math.abs(position) * 1.5f);
                    slideText2.setTranslationX(width * position / 2);
                }
            }
        };
        // install the page transformer with forward drawing order
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Passing false keeps forward drawing order; the transformer is installed only on API
            // level 11 and later.
            viewPager.setPageTransformer(false, pageTransformer);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only steps to the previous page, and does nothing on the first, because super is
        // never called; so back never closes the intro.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    public void onDoneClick(View view) {
        exitIntro(true);
    }

    public void onImgClick(View view) {
        // The slide index is read from the tag on the clicked view's grandparent, so the image
        // must sit two levels below the tagged page root. Indices 0, 3 and 4 show a toast; the
        // others do nothing.
        final int index = Integer.valueOf(((View) view.getParent().getParent()).getTag().toString());

        switch (index) {
            case 0:
                Toast.makeText(this, R.string.intro_slide_1_toast, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this, R.string.intro_slide_4_toast, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this, R.string.intro_slide_5_toast, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void exitIntro(boolean animate) {
        // set intro to already been seen
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // firststart is set to false through apply(), which saves asynchronously, before either
        // exit path runs.
        sharedPref.edit().putBoolean("firststart", false).apply();

        if (animate) {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(size);
            // The animated exit fades the intro to transparent and shrinks it to a quarter over
            // the platform's medium animation time; finish() waits in the end action until the
            // animation completes.
            findViewById(R.id.intro).animate()
                    .alpha(0.f)
                    .scaleX(0.25f)
                    .scaleY(0.25f)
                    .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // close this activity
                            finish();
                        }
                    }).start();

        } else {
            // close this activity
            finish();
        }
    }

    /**
     * Inflates one view per layout and returns the view itself as the page key, which
     * isViewFromObject matches by identity.
     */
    private final class IntroPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched again on every call; each view is inflated without
            // attaching, then added to the container by hand.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(slideLayouts[position], container, false);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }
}
