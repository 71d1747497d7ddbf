/*
 * A worker thread, started by start, calls onTick and sleeps for the interval on each pass until
 * the count reaches the limit; it runs until stop or an interrupted sleep.
 */
package com.galberex.hp.timer;

import com.galberex.hp.util.Logger;

public abstract class PeriodicTask {
  private int count = 0;
  private int limit = 1;
  private long intervalMillis = 1000L;
  private volatile boolean stopped = false;
  private Thread worker = null;

  public PeriodicTask() {
    worker = new Thread(new Runnable() {

      @Override
      public void run() {
        while (!stopped) {
          // With limit 3, passes 1 and 2 tick and pass 3 calls onLimitReached, which then repeats
          // with no sleep until stop.
          count++;

          if (count < limit) {
            onTick();
            try {
              Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
              Logger.printThrowable("TimerCheckTask", e);
              stop();
            }

          } else {
            onLimitReached();
          }
        }
      }
    });
  }

  public void start(int limit, int intervalMillis) {
    this.limit = limit;
    this.intervalMillis = intervalMillis;
    worker.start();
  }
  
  public void stop(){
    stopped = true;
  }

  public abstract void onLimitReached();

  public abstract void onTick();

}
