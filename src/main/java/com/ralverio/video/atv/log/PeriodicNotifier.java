/*
 * Calls every registered listener with the same fixed message on a repeating timer, from start
 * until stop. Each tick runs on the Timer's own background thread, not the caller's. The
 * copy-on-write list lets listeners be added or removed while a tick is running.
 */
package com.ralverio.video.atv.log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeriodicNotifier {
  // Copy-on-write, so the app thread may add or remove listeners while a tick iterates them.
  private final List<PeriodicListener> listeners = new CopyOnWriteArrayList<PeriodicListener>();
  private final String message;
  private final long periodMillis;
  private Timer timer;
  private boolean running;

  public interface PeriodicListener {
    void onTick(String message);
  }

  public PeriodicNotifier(final String message, final long period) {
    this.message = message;
    this.periodMillis = period;
  }

  private void notifyListeners() {
    for (PeriodicListener pl : listeners) {
      pl.onTick(message);
    }
  }

  public void start() {
    if (! running) {
      running = true;
      timer = new Timer();
      // A zero delay fires the first tick at once, then one every periodMillis.
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          notifyListeners();
        }
      }, 0, periodMillis);
    }
  }

  public void addListener(final PeriodicListener periodicListener) {
    listeners.add(periodicListener);
  }

  public void stop() {
    if (running) {
      running = false;
      // A cancelled Timer cannot be scheduled again, so start creates a new one on each restart.
      timer.cancel();
    }
  }

  public void removeListener(PeriodicListener periodicListener) {
    listeners.remove(periodicListener);
  }
}
