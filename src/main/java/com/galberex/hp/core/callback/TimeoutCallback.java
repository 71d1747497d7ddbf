/*
 * Callback base class whose methods do nothing until a subclass overrides them. Built with a
 * Handler, it posts a task that fires after 4000 ms, logs a message and calls onFail with an empty
 * string. Calling cancel before then removes the task.
 */
package com.galberex.hp.core.callback;

import android.os.Handler;

import com.galberex.hp.util.Logger;

public class TimeoutCallback {

  private Handler handler;
  private Runnable timeoutTask;

  public void cancel() {
    if ((this.handler != null) && (this.timeoutTask != null)) {
      this.handler.removeCallbacks(this.timeoutTask);
      this.handler = null;
      this.timeoutTask = null;
    }
  }
  /**
   * No timeout task is posted here, so cancel has nothing to remove on such an instance.
   */
  public TimeoutCallback() {
  }

  public TimeoutCallback(final Handler handler) {
    this.handler = handler;
    this.timeoutTask = new Runnable() {
      public void run() {
    	  Logger.checkEnabled("ICallback","服务器无响应");
        onFail("");
      }
    };
    handler.postDelayed(this.timeoutTask, 4000L);
  }


  public void onStart(){

  }

  public void onProgress(int progress){

  }

    public void onFail(String msg){

  }

    public void onDetail(String cookie,String msg,String successUrl,String failUrl){

  }

    public void onComplete(boolean success){

  }
}
