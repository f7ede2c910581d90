// Stand-in for the player engine's DASH media source: reads the .mpd manifest from its URI and
// gives one track group per AdaptationSet and one Format per Representation, and the duration
// from mediaPresentationDuration. No segments are loaded.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the manifest once, synchronously, into one flat list of track groups plus a duration; the
 * engine's DASH source instead loads manifest and segments asynchronously and keeps periods
 * separate.
 */
public final class DashMediaSource extends MediaSource {
    private final Uri uri;
    private final DataSource.Factory manifestDataSourceFactory;
    private final AdaptiveMediaSourceEventListener eventListener;

    /**
     * chunkSourceFactory is ignored here, whereas the engine's source uses it to load media
     * segments.
     */
    public DashMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory,
            DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        super(eventHandler);
        this.uri = uri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
        this.eventListener = eventListener;
    }

    @Override
    public TrackGroupArray load() throws IOException {
        Element mpd;
        try (InputStream in = manifestDataSourceFactory.open(uri)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            mpd = factory.newDocumentBuilder().parse(in).getDocumentElement();
            if (mpd.hasAttribute("mediaPresentationDuration")) {
                durationMs = Duration.parse(mpd.getAttribute("mediaPresentationDuration")).toMillis();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unreadable manifest: " + uri, e);
        }
        List<TrackGroup> groups = new ArrayList<>();
        // AdaptationSets of every Period go into one array; the engine's source exposes each
        // Period as its own timeline period.
        for (Element period : children(mpd, "Period")) {
            for (Element set : children(period, "AdaptationSet")) {
                List<Format> formats = new ArrayList<>();
                for (Element rep : children(set, "Representation")) {
                    String mimeType = attr(rep, set, "mimeType");
                    formats.add(new Format(rep.getAttribute("id"),
                            trackType(set.getAttribute("contentType"), mimeType), mimeType,
                            number(attr(rep, set, "bandwidth")), number(attr(rep, set, "width")),
                            number(attr(rep, set, "height")),
                            number(value(rep, set, "AudioChannelConfiguration")),
                            attr(rep, set, "lang"), value(rep, set, "Role"),
                            value(rep, set, "Accessibility")));
                }
                groups.add(new TrackGroup(formats.toArray(new Format[0])));
            }
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    @Override
    public void formatChanged(final int trackType, final Format format, final long positionMs) {
        if (eventListener != null && eventHandler != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reports selection reason 0 and no data for every change; the engine passes
                    // the selection's own reason and data.
                    eventListener.onDownstreamFormatChanged(trackType, format, 0, null, positionMs);
                }
            });
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** The attribute of the Representation, else of its AdaptationSet, else null. */
    private static String attr(Element rep, Element set, String name) {
        return rep.hasAttribute(name) ? rep.getAttribute(name)
                : set.hasAttribute(name) ? set.getAttribute(name) : null;
    }

    /** The value of a descriptor element of the Representation, else of its AdaptationSet. */
    private static String value(Element rep, Element set, String name) {
        List<Element> found = children(rep, name);
        if (found.isEmpty()) {
            found = children(set, name);
        }
        return found.isEmpty() ? null : found.get(0).getAttribute("value");
    }

    private static int number(String text) {
        try {
            return text == null ? -1 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int trackType(String contentType, String mimeType) {
        String type = contentType.isEmpty() ? (mimeType == null ? "" : mimeType) : contentType;
        if (type.startsWith("video")) {
            return 2;
        } else if (type.startsWith("audio")) {
            return 1;
        } else if (type.startsWith("text") || type.contains("ttml") || type.contains("vtt")) {
            return 3;
        }
        return -1;
    }
}
