// Stand-in for the player engine's renderers factory. No renderer decodes here, so it keeps
// nothing of what it is given.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.c;
import com.google.android.exoplayer2.drm.f;

public class d_2 {
    public d_2(Context context, c<f> drmSessionManager, int extensionRendererMode) {
    }
}
