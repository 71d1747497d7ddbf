/*
 * Animates a feed button through four background frames while a feed runs, then restores it.
 * startFeeding stores the button, disables it and starts a PeriodicTask. Each tick posts the
 * current progress value to the handler, which changes the frame and advances the counter.
 * Reaching the limit posts -1, which falls through to resetButton. The running flag and the
 * progress counter are shared by the task callbacks and the handler.
 */
package com.galberex.hp.bean;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.timer.PeriodicTask;

public class FeedPetProgress {
    private int progress=0;
    private PeriodicTask task=null;
    private Button button;
    private boolean running=false;
    private Device device;
    public FeedPetProgress(Device device){
        this.device=device;
    }
    /**
     * True only when the device reports itself open and has feed permission. The handler checks
     * this before every message, so while it is false no frame change or reset happens.
     */
    private boolean canFeed(){
        if(!device.getOpenStatus()){
            return false;
        }
        if(!device.getFeedPermission()){//无权限
            return false;
        }
        return true;
    }
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(!canFeed()){
                return;
            }
            // msg.what is the progress value sent by onTick, so the frames cycle as 0→1→2→3→0. For
            // example, what=2 shows feedpet_progress_2 and sets progress to 3, and what=3 wraps
            // progress back to 0.
            switch (msg.what){
                case 0:
                    progress++;
                    button.setTextColor(Color.parseColor("#FFFFFF"));
                    button.setBackgroundResource(R.drawable.feedpet_progress_4);
                    break;
                case 1:
                    progress++;
                    button.setTextColor(Color.parseColor("#FFFFFF"));
                    button.setBackgroundResource(R.drawable.feedpet_progress_3);
                    break;
                case 2:
                    progress++;
                    button.setTextColor(Color.parseColor("#FFFFFF"));
                    button.setBackgroundResource(R.drawable.feedpet_progress_2);
                    break;
                case 3:
                    progress=0;
                    button.setTextColor(Color.parseColor("#FFFFFF"));
                    button.setBackgroundResource(R.drawable.feedpet_progress_1);
                    break;
                default:
                    resetButton();
            }
        }
    };
    /**
     * A foodLevel of 1 passes a limit of 4 to the task, and any other value passes 8; the interval
     * is 700 in both cases.
     */
    public void startFeeding(Button button,int foodLevel){
        running=true;
        this.button=button;
        this.button.setEnabled(false);
        if(foodLevel==1){
            scheduleTicks(1001, 4,700, 1006);
        }else{
            scheduleTicks(1001, 8,700, 1006);
        }
    }
    private void scheduleTicks(int initialDelay,final int limit,final int interval,final int period){
        if(task!=null){
            task.stop();
        }
        task=new PeriodicTask() {
            @Override
            public void onTick() {
                if(running){
                    handler.sendEmptyMessage(progress);
                }else{
                    running=false;
                    stop();
                }
            }

            @Override
            public void onLimitReached() {
                stop();
                handler.sendEmptyMessage(-1);
            }
        };
        task.start(limit,interval);
    }
    public void resetButton() {
        running=false;
        button.setEnabled(true);
        button.setTextColor(Color.parseColor("#59c079"));
        button.setBackgroundResource(R.drawable.selector_feedpet);
    }
}
