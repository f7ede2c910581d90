// Stand-in for the player engine's caption style: colors, edge and typeface, made from the
// system's caption style.
package com.google.android.exoplayer2.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager;

public final class CaptionStyleCompat {
    /** White text on black, no window, no edge. */
    public static final CaptionStyleCompat DEFAULT = new CaptionStyleCompat(
            Color.WHITE, Color.BLACK, Color.TRANSPARENT, 0, Color.WHITE, null);

    public final int foregroundColor;
    public final int backgroundColor;
    public final int windowColor;
    public final int edgeType;
    public final int edgeColor;
    public final Typeface typeface;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor,
                              int edgeType, int edgeColor, Typeface typeface) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.windowColor = windowColor;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.typeface = typeface;
    }

    /**
     * Copies every field as is; the engine's version, on API 21 and up, swaps unset ones for
     * DEFAULT's values.
     */
    public static CaptionStyleCompat createFromCaptionStyle(CaptioningManager.CaptionStyle style) {
        return new CaptionStyleCompat(style.foregroundColor, style.backgroundColor,
                style.windowColor, style.edgeType, style.edgeColor, style.getTypeface());
    }
}
