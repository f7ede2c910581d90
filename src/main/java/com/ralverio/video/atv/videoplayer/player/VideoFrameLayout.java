/*
 * Frame layout that reshapes itself to a requested width-to-height ratio after normal measuring.
 * setAspectRatio stores the ratio and fit mode and requests layout only when one of them changes.
 * onMeasure then resizes one dimension and measures again with exact sizes.
 */
package com.ralverio.video.atv.videoplayer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class VideoFrameLayout extends FrameLayout {
    private static final String logTag = "PSVideo_" + VideoFrameLayout.class.getSimpleName();
    private float aspectRatio;
    private boolean adjustInside;
    private boolean ratioMismatch;

    public VideoFrameLayout(Context c) {
        super(c);
    }

    public VideoFrameLayout(Context c, AttributeSet attr) {
        super(c, attr);
    }

    public void setAspectRatio(float aspectRatio, boolean adjustInside) {
        if (this.aspectRatio != aspectRatio || this.adjustInside != adjustInside) {
            this.adjustInside = adjustInside;
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public boolean isRatioMismatch() {
        return ratioMismatch;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // A ratio of 0 means none is set, so the standard measurement stands.
        if (this.aspectRatio == 0) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float viewAspectRatio = (float) width / height;
        // For example, a 16/9 ratio (about 1.778) in a 4:3 view (1.333) gives a difference of
        // about 0.333. That counts as a mismatch.
        float ratioDifference = this.aspectRatio / viewAspectRatio - 1;
        float absRatioDifference = Math.abs(ratioDifference);
        // Updated on every pass before the early return below, so isRatioMismatch reflects the
        // latest measure.
        this.ratioMismatch = absRatioDifference >= 0.1f && absRatioDifference < 0.9f;
        // Within 1% the measured size is kept unchanged.
        if (absRatioDifference <= 0.01f) {
            return;
        }

        // A moderate mismatch with adjustInside set crops instead of fitting
        if (adjustInside && this.ratioMismatch) {
            // In this branch one side grows past the measured size. For example, a narrower target
            // keeps the width and raises the height.
            if (ratioDifference < 0) {
                height = (int) (width / this.aspectRatio);
            } else {
                width = (int) (height * this.aspectRatio);
            }
        } else {
            // Fitting shrinks one side. For example, a 1200x900 space with ratio 16/9 becomes
            // 1200x675.
            if (ratioDifference > 0) {
                height = (int) (width / this.aspectRatio);
            } else {
                width = (int) (height * this.aspectRatio);
            }
        }

        // Measuring again with EXACTLY specs gives the children the final size.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }
}
