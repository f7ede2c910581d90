// Stand-in for the player engine's mapping track selector: maps the stream's track groups to the
// renderers by type, marks every track supported (4), keeps the overrides and disabled renderers
// it is given, and selects: all tracks of the first video group (through the adaptive factory),
// the first track of the first audio group, no text track.
package com.google.android.exoplayer2.g;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.e.o;
import com.google.android.exoplayer2.e.p;

import java.util.ArrayList;
import java.util.List;

public class e {
    private final f.a_2 adaptiveFactory;
    private final SparseArray<b> overrides = new SparseArray<>();
    private final SparseArray<p> overrideGroups = new SparseArray<>();
    private final SparseBooleanArray disabled = new SparseBooleanArray();
    private a_2 mappedTrackInfo;
    private Runnable invalidationListener;

    protected e(f.a_2 adaptiveFactory) {
        this.adaptiveFactory = adaptiveFactory;
    }

    /** The mapping of the last selection, or null before the first one. */
    public a_2 a() {
        return mappedTrackInfo;
    }

    public void b(int rendererIndex, boolean disable) {
        if (disabled.get(rendererIndex) != disable) {
            disabled.put(rendererIndex, disable);
            invalidate();
        }
    }

    /** Clears the renderer's override. */
    public void a(int rendererIndex) {
        if (overrides.get(rendererIndex) != null) {
            overrides.remove(rendererIndex);
            overrideGroups.remove(rendererIndex);
            invalidate();
        }
    }

    /** Overrides the selection for the renderer while it plays these groups. */
    public void a(int rendererIndex, p groups, b override) {
        overrides.put(rendererIndex, override);
        overrideGroups.put(rendererIndex, groups);
        invalidate();
    }

    /** Run when the selection must be made again. */
    public void setInvalidationListener(Runnable listener) {
        invalidationListener = listener;
    }

    private void invalidate() {
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }

    /** Maps the groups to renderers of the given track types and selects their tracks. */
    public g select(int[] rendererTypes, p groups) {
        p[] rendererGroups = new p[rendererTypes.length];
        f[] selections = new f[rendererTypes.length];
        for (int r = 0; r < rendererTypes.length; r++) {
            List<o> mapped = new ArrayList<>();
            for (int i = 0; i < groups.b; i++) {
                o group = groups.a(i);
                if (group.a > 0 && group.a(0).trackType == rendererTypes[r]) {
                    mapped.add(group);
                }
            }
            rendererGroups[r] = new p(mapped.toArray(new o[0]));
        }
        a_2 info = new a_2(rendererGroups);
        for (int r = 0; r < rendererTypes.length; r++) {
            p mapped = rendererGroups[r];
            b override = overrides.get(r);
            if (disabled.get(r) || mapped.b == 0) {
                continue;
            }
            if (override != null && samePlan(overrideGroups.get(r), mapped)) {
                selections[r] = override.factory.a(mapped.a(override.groupIndex), override.tracks);
            } else if (rendererTypes[r] == 2) {
                int[] all = new int[mapped.a(0).a];
                for (int t = 0; t < all.length; t++) {
                    all[t] = t;
                }
                selections[r] = adaptiveFactory.a(mapped.a(0), all);
            } else if (rendererTypes[r] == 1) {
                selections[r] = new d(mapped.a(0), 0);
            }
        }
        mappedTrackInfo = info;
        return new g(selections);
    }

    /** Whether two arrays hold the same groups. */
    private static boolean samePlan(p a, p b) {
        if (a == null || a.b != b.b) {
            return false;
        }
        for (int i = 0; i < a.b; i++) {
            if (a.a(i) != b.a(i)) {
                return false;
            }
        }
        return true;
    }

    /** Groups mapped to each renderer and how each track is supported. */
    public static final class a_2 {
        /** Number of renderers. */
        public final int a;
        private final p[] rendererGroups;

        a_2(p[] rendererGroups) {
            this.rendererGroups = rendererGroups;
            this.a = rendererGroups.length;
        }

        public p a(int rendererIndex) {
            return rendererGroups[rendererIndex];
        }

        /** Adaptive support of a group: 16 (seamless) for every group here. */
        public int a(int rendererIndex, int groupIndex, boolean includeCapabilities) {
            return 16;
        }

        /** Support of one track: 4 (supported) for every track here. */
        public int a(int rendererIndex, int groupIndex, int trackIndex) {
            return 4;
        }
    }

    /** A chosen group and tracks for a renderer, and the factory that makes the selection. */
    public static final class b {
        final f.a_2 factory;
        final int groupIndex;
        final int[] tracks;

        public b(f.a_2 factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
