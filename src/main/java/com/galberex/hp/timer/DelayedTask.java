/*
 * Runs onFire once, on a Timer background thread, after the given delay from construction; cancel
 * stops the timer, and later calls do nothing.
 */
package com.galberex.hp.timer;

import java.util.Timer;
import java.util.TimerTask;

public abstract class DelayedTask {
  private Timer timer = null;

  public DelayedTask(int msFromNow) {
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        onFire();
      }
    }, msFromNow);
  }

  public void cancel() {
    if (null != timer) {
      timer.purge();
      timer.cancel();
      timer = null;
    }
  }

  public abstract void onFire();

}
