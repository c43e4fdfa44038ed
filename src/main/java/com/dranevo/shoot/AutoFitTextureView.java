/*
 * Sizes a TextureView so its measured size keeps the ratio in aspectWidth and aspectHeight, taking
 * the largest such rectangle that fits in the space the parent offers. onMeasure reads both fields
 * on every measure pass. getAspectRatio returns the same pair as a float, and getAspectRatioSize
 * returns it as a Size. The constructor builds a ScaleGestureDetector whose listener only logs the
 * scale factor.
 */
package com.dranevo.shoot;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {
    /**
     * Ratio numerator, 16 by default; package-visible, and a zero here or in aspectHeight makes
     * onMeasure use the full offered size.
     */
    int aspectWidth = 16;
    int aspectHeight = 9;
    private ScaleGestureDetector scaleDetector;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        scaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        Log.d("AutoFitTextureView", "onScale(): " + detector.getScaleFactor());
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        Log.d("AutoFitTextureView", "onScaleBegin(): " + detector.getScaleFactor());
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        Log.d("AutoFitTextureView", "onScaleEnd(): " + detector.getScaleFactor());
                    }
                });
    }

    public float getAspectRatio() {
        // The float casts avoid integer division: the defaults give 16/9 ≈ 1.778 rather than 1.
        return (float) this.aspectWidth / (float) this.aspectHeight;
    }

    /**
     * Returns the relative aspect ratio size.
     *
     * @return A Size relative to the aspectWidth and aspectHeight
     */
    public Size getAspectRatioSize() {
        return new Size(this.aspectWidth, this.aspectHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first, then setMeasuredDimension below replaces its result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // This zero guard keeps the divisions below from dividing by zero; the view then takes
        // whatever size the specs give.
        if (0 == aspectWidth || 0 == aspectHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Select maximum available size on limiting edge (height or width)
            if (width < height * aspectWidth / aspectHeight) {
                // Width is the limiting edge. For a 1080×1920 spec, 1920*16/9 = 3413 exceeds 1080,
                // so the height becomes 1080*9/16 = 607, truncated by integer division.
                setMeasuredDimension(width, width * aspectHeight / aspectWidth);
            } else {
                // Height is the limiting edge. For a 1920×1080 spec, 1080*16/9 = 1920 is not below
                // 1920, so the view measures 1920×1080.
                setMeasuredDimension(height * aspectWidth / aspectHeight, height);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
