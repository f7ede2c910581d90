// Stand-in for the player engine's mapping track selector: maps the stream's track groups to the
// renderers by type, marks every track supported (4), keeps the overrides and disabled renderers
// it is given, and selects: all tracks of the first video group (through the adaptive factory),
// the first track of the first audio group, no text track.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

public class MappingTrackSelector {
    private final TrackSelection.Factory adaptiveFactory;
    private final SparseArray<SelectionOverride> overrides = new SparseArray<>();
    private final SparseArray<TrackGroupArray> overrideGroups = new SparseArray<>();
    private final SparseBooleanArray disabled = new SparseBooleanArray();
    private MappedTrackInfo mappedTrackInfo;
    private Runnable invalidationListener;

    protected MappingTrackSelector(TrackSelection.Factory adaptiveFactory) {
        this.adaptiveFactory = adaptiveFactory;
    }

    /** The mapping of the last selection, or null before the first one. */
    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return mappedTrackInfo;
    }

    public void setRendererDisabled(int rendererIndex, boolean disable) {
        if (disabled.get(rendererIndex) != disable) {
            disabled.put(rendererIndex, disable);
            invalidate();
        }
    }

    /** Clears the renderer's override. */
    public void clearSelectionOverrides(int rendererIndex) {
        if (overrides.get(rendererIndex) != null) {
            overrides.remove(rendererIndex);
            overrideGroups.remove(rendererIndex);
            invalidate();
        }
    }

    /** Overrides the selection for the renderer while it plays these groups. */
    public void setSelectionOverride(int rendererIndex, TrackGroupArray groups,
            SelectionOverride override) {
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
    public TrackSelectionArray select(int[] rendererTypes, TrackGroupArray groups) {
        TrackGroupArray[] rendererGroups = new TrackGroupArray[rendererTypes.length];
        TrackSelection[] selections = new TrackSelection[rendererTypes.length];
        for (int r = 0; r < rendererTypes.length; r++) {
            List<TrackGroup> mapped = new ArrayList<>();
            for (int i = 0; i < groups.length; i++) {
                TrackGroup group = groups.get(i);
                if (group.length > 0 && group.getFormat(0).trackType == rendererTypes[r]) {
                    mapped.add(group);
                }
            }
            rendererGroups[r] = new TrackGroupArray(mapped.toArray(new TrackGroup[0]));
        }
        MappedTrackInfo info = new MappedTrackInfo(rendererGroups);
        for (int r = 0; r < rendererTypes.length; r++) {
            TrackGroupArray mapped = rendererGroups[r];
            SelectionOverride override = overrides.get(r);
            if (disabled.get(r) || mapped.length == 0) {
                continue;
            }
            if (override != null && samePlan(overrideGroups.get(r), mapped)) {
                selections[r] = override.factory.createTrackSelection(mapped.get(override.groupIndex),
                        override.tracks);
            } else if (rendererTypes[r] == 2) {
                int[] all = new int[mapped.get(0).length];
                for (int t = 0; t < all.length; t++) {
                    all[t] = t;
                }
                selections[r] = adaptiveFactory.createTrackSelection(mapped.get(0), all);
            } else if (rendererTypes[r] == 1) {
                selections[r] = new FixedTrackSelection(mapped.get(0), 0);
            }
        }
        mappedTrackInfo = info;
        return new TrackSelectionArray(selections);
    }

    /** Whether two arrays hold the same groups. */
    private static boolean samePlan(TrackGroupArray a, TrackGroupArray b) {
        if (a == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    /** Groups mapped to each renderer and how each track is supported. */
    public static final class MappedTrackInfo {
        /** Number of renderers. */
        public final int length;
        private final TrackGroupArray[] rendererGroups;

        MappedTrackInfo(TrackGroupArray[] rendererGroups) {
            this.rendererGroups = rendererGroups;
            this.length = rendererGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererGroups[rendererIndex];
        }

        /** Adaptive support of a group: 16 (seamless) for every group here. */
        public int getAdaptiveSupport(int rendererIndex, int groupIndex, boolean includeCapabilities) {
            return 16;
        }

        /** Support of one track: 4 (supported) for every track here. */
        public int getTrackFormatSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return 4;
        }
    }

    /** A chosen group and tracks for a renderer, and the factory that makes the selection. */
    public static final class SelectionOverride {
        final TrackSelection.Factory factory;
        final int groupIndex;
        final int[] tracks;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
