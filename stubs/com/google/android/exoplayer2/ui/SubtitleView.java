// Stand-in for the player engine's caption view: a View (inflatable from a layout) that keeps the
// caption style and text size it is given, and the text output handed to the player. The
// stand-in decodes no text, so it draws none.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.text.CaptionStyleCompat;

public final class SubtitleView extends View implements TextRenderer.Output {
    private CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;
    private float fractionalTextSize = 0.0533f;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
        invalidate();
    }

    /** Text size as a fraction of the view's height. */
    public void setFractionalTextSize(float fractionOfHeight) {
        this.fractionalTextSize = fractionOfHeight;
        invalidate();
    }
}
