// Stand-in for the player engine's debug text: while started, writes the player's state and
// position into a TextView once a second.
package com.google.android.exoplayer2.ui;

import android.widget.TextView;

import com.google.android.exoplayer2.v;

public final class DebugTextViewHelper implements Runnable {
    private final v player;
    private final TextView textView;

    public DebugTextViewHelper(v player, TextView textView) {
        this.player = player;
        this.textView = textView;
    }

    public void start() {
        run();
    }

    public void stop() {
        textView.removeCallbacks(this);
    }

    @Override
    public void run() {
        textView.setText("playWhenReady:" + player.b() + " playbackState:" + player.d()
                + " position:" + player.e());
        textView.removeCallbacks(this);
        textView.postDelayed(this, 1000);
    }
}
