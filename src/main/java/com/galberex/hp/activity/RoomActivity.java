/*
 * Runs the detail screen for one pet-feeding device. initTracking loads the Device and prefs,
 * initViews builds the views and two fragments (video area and control menu) that are linked to
 * each other, and afterInit registers the broadcast receiver. initViews reads prefs and device, so
 * it depends on initTracking having run first. Broadcasts and handler messages update the device
 * record, permissions and the feeding summary and chart drawn by refreshLayout. Two feed buttons
 * fly out and back along a diagonal; isCollapsed and canToggle coordinate that, while chartBusy
 * and pendingRefresh keep chart loads from overlapping.
 */
package com.galberex.hp.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.adapter.FeedPlanListAdapter;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.audio.AudioRecordManager;
import com.galberex.hp.core.callback.ActivityInitializer;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.helper.FeedingManager;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.FeedHistoryManager;
import com.galberex.hp.db2.FeedPlanManager;
import com.galberex.hp.fragment.VideoAreaFragment;
import com.galberex.hp.fragment.RoomMenuFragment;
import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ScreenUtil;
import com.galberex.hp.util.VibratorUtil;
import com.galberex.hp.chart.ChartViewUtil;
import com.galberex.hp.timer.TimeFormatUtil;
import com.galberex.hp.view.chart.LineView;
import com.facebook.drawee.view.SimpleDraweeView;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomActivity extends NetworkBaseActivity implements View.OnClickListener, ActivityInitializer {

    /**
     * Footer menu fragment; this activity enables or disables its intercom, feed and capture
     * controls and asks it to play feedPet animations.
     */
    private RoomMenuFragment   controlFragment;
    private SharedPreferences  prefs;
    private ImageView          lastCopiesIcon;
    private ImageView          nextCopiesIcon;
    private TextView           lastCopiesText;
    private TextView           lastTimeText;
    private TextView           nextCopiesText;
    private TextView           nextTimeText;
    private TextView           detailLine2;
    private TextView           detailLine3;
    private SimpleDraweeView   animPicShow;
    private DrawerLayout       drawerLayout;
    private FrameLayout        surfaceFrame;
    private LineView           feedChart;
    private HorizontalScrollView chartScroll;
    /**
     * Set by loadFeedChart and cleared by scrollToChart; while set, a new chart load only records
     * pendingRefresh so that refreshLayout runs once more after the current load finishes.
     */
    private boolean            chartBusy      = false;
    private boolean            pendingRefresh = false;
    /**
     * Set in initTracking and consumed by the first loadFeedChart, which uses it to call
     * detailFragment.autoConnect exactly once.
     */
    private boolean            firstLoad      = false;
    private Button             firstButton;
    private Button             secondButton;
    private RelativeLayout     firstButtonParent;
    private RelativeLayout     secondButtonParent;
    /**
     * Starts true (buttons hidden). requestFeedPet flips it before animating, so in the animation
     * code !isCollapsed means the buttons are expanding.
     */
    private boolean            isCollapsed    = true;
    private SimpleDraweeView   picShowImage;
    /**
     * Which of the three guide images showIndicatorOverlay is showing; 1 to 3, advanced per tap.
     */
    private int                indicatorStep;
    private Device             device;
    private VideoAreaFragment  detailFragment;
    /**
     * Read from the device in initTracking; bindListeners treats null or empty as "show the menu",
     * "0" as "hide it", and any other integer as "show it".
     */
    private String             adminUserStyle = "";
    /**
     * Pixel length of 75dp, set in initData; the horizontal distance each feed button travels,
     * with the vertical distance derived from it.
     */
    private int                dpOffset       = 0;
    private List<RelativeLayout> buttonParents = new ArrayList<>();
    /**
     * Blocks requestFeedPet while a button animation runs; reset only in animateSecondButton's
     * onAnimationEnd.
     */
    private boolean            canToggle      = true;

    /**
     * Registered with MainHandler and AudioRecordManager in onResume and detached in onPause, so
     * those senders reach it while the activity is resumed; scrollToChart also posts its delayed
     * work here.
     */
    Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
            // Message 950 asks the user to confirm a feed with forceFeeding; 947 re-applies the
            // device permissions to the controls.
            case 950:
                showOverFeedDialog();
                break;
            case 947:
                refreshPermissions();
                break;
            default:
                break;
            }
        }

    };

    /**
     * Registered in afterInit for five actions and unregistered in onDestroy.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Sharing was withdrawn: mark the device list for reload and leave the room. exitRoom
            // itself returns without leaving while isLandscape is true, so orientation is switched
            // here before that check.
            if ("com.galberex.action.canceled_device_sharing".equals(intent.getAction())) {
                AppConfig.getInstance().deviceListStale = true;
                if (detailFragment.isLandscape) {
                    detailFragment.switchOrientation();
                }
                exitRoom();
            } else if ("com.galberex.action.execute_feedanima".equals(intent.getAction())) {
                // Only devices with a version code below 15 play the feed animation from this
                // broadcast.
                if (device.getDeviceVersionCode() < 15) {
                    controlFragment.feedPet(2);
                }
            } else if ("com.galberex.action.update_device_info".equals(intent.getAction())) {
                // The extra holds the raw JSON response that updateDeviceInfo parses; a missing
                // extra is ignored.
                String info = intent.getStringExtra("deviceInfo");
                if (info != null) {
                    updateDeviceInfo(info);
                }
            } else if ("com.galberex.action.refresh_device_info".equals(intent.getAction())) {
                refreshLayout();
            } else if ("com.galberex.action.changed_device_status".equals(intent.getAction())) {
                // Status changes need no handling here.
            }
        }
    };

    /**
     * Applies the PointF computed by one of the button evaluators as an absolute position of the
     * view.
     */
    private void applyAnimatedPosition(View target, ValueAnimator animator) {
        PointF point = (PointF) animator.getAnimatedValue();
        target.setX(point.x);
        target.setY(point.y);
    }

    /**
     * On confirm, sends command 18 with forceFeeding set and plays feedPet(2); dismissing the
     * dialog sends nothing. If building the payload throws, the error is logged and the partial
     * payload is still sent.
     */
    private void showOverFeedDialog() {
        Map<String, String> dialogData = new HashMap<>();
        dialogData.put("title", getResources().getString(R.string.message_dialog_system_alert));
        dialogData.put("content", getResources().getString(R.string.message_dialog_pet_over_feed));

        DialogManager.showConfirmDialog(activity, dialogData, true, new TimeoutCallback() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("deviceIdentifer", device.getDeviceIdentifer());
                        payload.put("forceFeeding", 1);
                    } catch (JSONException e) {
                        Logger.printThrowable("RoomActivity", e);
                    }
                    OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 18, payload));
                    controlFragment.feedPet(2);
                }
            }
        });
    }

    /**
     * Animates the first button's container from its current position. The evaluator ignores its
     * start and end arguments and derives the point from the captured start and the fraction t, so
     * each run is relative to where the view sits when it begins.
     */
    private void animateFirstButton() {
        final float startX = firstButtonParent.getX();
        final float startY = firstButtonParent.getY();

        ValueAnimator anim = new ValueAnimator();
        // A single object value is enough because the custom evaluator computes every point
        // itself.
        anim.setObjectValues(new PointF(startX, startY));
        anim.setInterpolator(new LinearInterpolator());
        anim.setEvaluator(new TypeEvaluator<PointF>() {
            @Override
            public PointF evaluate(float t, PointF start, PointF end) {
                PointF point = new PointF();
                // Move along a 60-degree diagonal
                double tan = Math.tan(Math.toRadians(60));

                // Expanding moves right by dpOffset and up by tan(60°)·dpOffset; collapsing
                // reverses both, returning the view to where the expand began. Example: dpOffset
                // 150px gives an end shift of +150 x and about −259.8 y (tan 60° ≈ 1.732).
                if (!isCollapsed) {
                    point.x = startX + dpOffset * t;
                    point.y = (float) (startY - tan * dpOffset * t);
                } else {
                    point.x = startX + -dpOffset * t;
                    point.y = (float) (startY + tan * dpOffset * t);
                }
                return point;
            }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyAnimatedPosition(firstButtonParent, animation);
            }
        });
        playButtonAnimation(firstButtonParent, anim);
    }

    /**
     * Back navigation. While the video is landscape, the first call only rotates back and stays.
     * Otherwise an active connection is closed with command 22 before returning to MainActivity.
     */
    private void exitRoom() {
        if (detailFragment.isLandscape) {
            detailFragment.switchOrientation();
            return;
        }
        if (detailFragment.isConnecting) {
            OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 22, ""));
        }
        // Back to the home screen below this room, not a second copy of it.
        startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Must follow startActivity so the slide-out transition applies to this switch.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    /**
     * Sets up the right-edge drawer (gravity 5, the view tagged "RIGHT"). It stays locked closed
     * so swipes cannot open it; only showOfflineDialog opens and unlocks it, and closing locks it
     * again.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.videopage_drawerLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, 5);
        drawerLayout.setScrimColor(1073741824);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                AppConfig.getInstance().callBlocked = false;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, 5);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // While the drawer is open, callBlocked is set and any connecting or connected
                // call is stopped, including its hide timer.
                AppConfig.getInstance().callBlocked = true;
                if (detailFragment.isConnecting || VideoAreaFragment.isConnected) {
                    detailFragment.stopCall();
                    detailFragment.cancelHideTimer();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Pushes the main content left by the drawer's width times the slide fraction,
                // e.g. width 600px at offset 0.5 gives translationX −300; scale stays 1. The
                // drawer view must carry a tag, since getTag() is dereferenced.
                View content = drawerLayout.getChildAt(0);
                if (drawerView.getTag().equals("RIGHT")) {
                    ViewHelper.setTranslationX(content, -drawerView.getMeasuredWidth() * slideOffset);
                    ViewHelper.setPivotX(content, content.getMeasuredWidth());
                    ViewHelper.setPivotY(content, content.getMeasuredHeight() / 2);
                    content.invalidate();
                    ViewHelper.setScaleX(content, 1.0F);
                    ViewHelper.setScaleY(content, 1.0F);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * Sends command 10 with an integer forceFeeding of 1. Half a second later requestFeedPet
     * toggles the expanded buttons back to collapsed and feedPet(1) plays. The phone vibrates and
     * operation 2 is reported.
     */
    private void feedByButtonOne() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("deviceIdentifer", device.getDeviceIdentifer());
            payload.put("forceFeeding", 1);
        } catch (JSONException e) {
            Logger.printThrowable("RoomActivity", e);
        }
        OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 10, payload));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requestFeedPet();
                controlFragment.feedPet(1);
            }
        }, 500L);
        VibratorUtil.vibrate2(activity, 500L);
        AccountManager.getInstance().reportUserOperation(2);
    }

    /**
     * Maps device flags onto the controls. A device whose open status is false gets every control
     * and the camera disabled; otherwise intercom, feed, photo and video each follow their own
     * permission. Runs in onResume and on message 947, so changes made while away take effect on
     * return.
     */
    private void refreshPermissions() {
        if (!device.getOpenStatus()) {
            controlFragment.disableIntercomButton();
            controlFragment.disableFeedButton();
            controlFragment.disableCaptureButton();
            detailFragment.onCameraPermissionDenied();
        } else {
            if (!device.getCallPermission()) {
                controlFragment.disableIntercomButton();
            } else {
                controlFragment.enableIntercomButton();
            }
            if (!device.getFeedPermission()) {
                controlFragment.disableFeedButton();
            } else {
                controlFragment.enableFeedButton();
            }
            if (!device.getPhotoPermission()) {
                controlFragment.disableCaptureButton();
            } else {
                controlFragment.enableCaptureButton();
            }
            if (!device.getVideoPermission()) {
                detailFragment.onCameraPermissionDenied();
            } else {
                detailFragment.onCameraPermissionGranted();
            }
        }
    }

    /**
     * Same flow as feedByButtonOne, but sends command 18 with forceFeeding as the string "1",
     * plays feedPet(2) and reports operation 3.
     */
    private void feedByButtonTwo() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("deviceIdentifer", device.getDeviceIdentifer());
            payload.put("forceFeeding", "1");
        } catch (JSONException e) {
            Logger.printThrowable("RoomActivity", e);
        }
        OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 18, payload));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requestFeedPet();
                controlFragment.feedPet(2);
            }
        }, 500L);
        VibratorUtil.vibrate2(activity, 500L);
        AccountManager.getInstance().reportUserOperation(3);
    }

    /**
     * Opens HappyPetMainActivity with extras naming the picture folder and share mode.
     */
    private void openPictureFolder() {
        Intent browse = new Intent(activity, HappyPetMainActivity.class);
        browse.putExtra("action", "PictureFolder");
        browse.putExtra("extra", "share");
        startActivity(browse);
    }

    /**
     * Loads the album icon as a 100x100 thumbnail from the album base URL plus the device's icon
     * name; also called after each snapshot animation to show the newest picture.
     */
    private void loadAlbumIcon() {
        String iconUrl = FileManager.getAlbumPicUrl() + "/" + device.getDeviceAlbumIcon();
        FrescoImageLoader.loadThumbnail(picShowImage, iconUrl, 100, 100);
    }

    /**
     * Handles every view this activity registers itself on, including the feed buttons and the
     * dimmed backdrop that are wired up only while the buttons are expanded.
     */
    @Override
    public void onClick(View target) {
        int id = target.getId();
        switch (id) {
            case R.id.room_detail_backtoRoomList:
                exitRoom();
                break;
            case R.id.picshow:
                openPictureFolder();
                break;
            case R.id.mBtn_share_photo:
                openPictureFolder();
                break;
            case R.id.openSlidingMenu:
                showOfflineDialog();
                break;
            case R.id.btn_cg:
                // Version code 15 swaps the meaning of the two buttons: on 15, btn_cg sends
                // command 10 and btn_dg command 18; on any other version it is the reverse.
                if (device.getDeviceVersionCode() != 15) {
                    feedByButtonTwo();
                } else {
                    feedByButtonOne();
                }
                break;
            case R.id.btn_dg:
                if (device.getDeviceVersionCode() != 15) {
                    feedByButtonOne();
                } else {
                    feedByButtonTwo();
                }
                break;
            case R.id.root_view:
                // Tapping the dimmed backdrop outside the buttons collapses them.
                requestFeedPet();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.checkEnabled("RoomActivity", "onDestroy");
        // Pairs with the registration in afterInit.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key (4) closes the open right drawer first and otherwise leaves the room; it is
        // always consumed. Other keys return false without calling super.
        if (keyCode == 4) {
            if (!drawerLayout.isDrawerOpen(5)) {
                exitRoom();
            } else {
                drawerLayout.closeDrawers();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions may have changed while the activity was in the background, so they are
        // applied again before the handler is attached.
        refreshPermissions();
        MainHandler.getInstance().setHandler(mainHandler);
        AudioRecordManager.setHandler(mainHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the handler so messages sent while paused do not reach this activity.
        MainHandler.getInstance().clearHandler();
        AudioRecordManager.setHandler(null);
    }

    /**
     * Mirror of animateFirstButton: expanding moves left and up, collapsing right and down, by the
     * same distances. Its listener also controls visibility and click handling for both buttons
     * and the backdrop, and it alone resets canToggle; both animations last 500ms, so they finish
     * together.
     */
    private void animateSecondButton() {
        final float startX = secondButtonParent.getX();
        final float startY = secondButtonParent.getY();

        ValueAnimator anim = new ValueAnimator();
        anim.setObjectValues(new PointF(startX, startY));
        anim.setInterpolator(new LinearInterpolator());
        anim.setEvaluator(new TypeEvaluator<PointF>() {
            @Override
            public PointF evaluate(float t, PointF start, PointF end) {
                PointF point = new PointF();
                if (!isCollapsed) {
                    point.x = startX - dpOffset * t;
                    point.y = (float) (startY - Math.tan(Math.toRadians(60)) * dpOffset * t);
                } else {
                    point.x = startX + dpOffset * t;
                    point.y = (float) (startY + Math.tan(Math.toRadians(60)) * dpOffset * t);
                }
                return point;
            }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyAnimatedPosition(secondButtonParent, animation);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // On expand, both buttons are shown, the backdrop is dimmed, and all three become
                // clickable before the motion begins.
                if (!isCollapsed) {
                    View root = findViewById(R.id.root_view);
                    root.setBackgroundColor(getResources().getColor(R.color.bg_transparent_50));
                    secondButtonParent.setVisibility(View.VISIBLE);
                    firstButtonParent.setVisibility(View.VISIBLE);
                    root.setOnClickListener(RoomActivity.this);
                    firstButton.setOnClickListener(RoomActivity.this);
                    secondButton.setOnClickListener(RoomActivity.this);
                    root.setClickable(true);
                    firstButton.setClickable(true);
                    secondButton.setClickable(true);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On collapse, the hiding and unwiring wait until the shrink finishes so the
                // buttons stay visible during it.
                canToggle = true;
                if (isCollapsed) {
                    View root = findViewById(R.id.root_view);
                    root.setBackgroundColor(getResources().getColor(R.color.bg_transparent_100));
                    root.setOnClickListener(null);
                    root.setClickable(false);
                    secondButtonParent.setVisibility(View.GONE);
                    firstButtonParent.setVisibility(View.GONE);
                    firstButton.setOnClickListener(null);
                    secondButton.setOnClickListener(null);
                    firstButton.setClickable(false);
                    secondButton.setClickable(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        playButtonAnimation(secondButtonParent, anim);
    }

    /**
     * Redraws the feeding summary and chart from the stored history and the device's last and next
     * feeding fields. Times are formatted as HH:mm in the device's time zone; a null result counts
     * as absent. Any exception is logged and leaves the views partly updated.
     */
    @Override
    public void refreshLayout() {
        try {
            List<FeedHistory> history = FeedHistoryManager.getInstance().listByDevice(device.getDeviceId());
            JSONArray records = FeedHistoryManager.getInstance().toJson(history);
            int totalFeeds = 0;
            // An empty history keeps the count at 0 without calling getFeedCount.
            if (records.length() > 0) {
                FeedHistoryManager.getInstance();
                totalFeeds = FeedHistoryManager.getFeedCount(records);
            }
            ((TextView) findViewById(R.id.mTxt_feeding_copies)).setText(String.valueOf(totalFeeds));
            String lastFeedTime = TimeFormatUtil.formatTimestamp(device.getDeviceTimeCity(), device.getLastFeedingTime(), "HH:mm");
            String nextFeedTime = TimeFormatUtil.formatTimestamp(device.getDeviceTimeCity(), device.getNextFeedingTime(), "HH:mm");
            String lastCopies = device.getLastFeedingCopies();
            String nextCopies = device.getNextFeedingCopies();

            // Four cases: only last known shows it and marks next as no history; only next known
            // does the reverse; both show both; neither shows only the no-feed-plan line.
            if (lastFeedTime != null || nextFeedTime != null) {
                if (lastFeedTime != null && nextFeedTime == null) {
                    detailLine2.setVisibility(View.VISIBLE);
                    detailLine2.setText(getResources().getString(R.string.room_detail_feed_lastfeedTime));
                    lastCopiesText.setText(lastCopies);
                    lastTimeText.setText(lastFeedTime);
                    lastCopiesText.setVisibility(View.VISIBLE);
                    lastTimeText.setVisibility(View.VISIBLE);
                    lastCopiesIcon.setVisibility(View.VISIBLE);
                    detailLine3.setVisibility(View.VISIBLE);
                    detailLine3.setText(getResources().getString(R.string.room_detail_feed_nextfeedTime));
                    nextTimeText.setVisibility(View.GONE);
                    nextCopiesText.setText(R.string.no_feed_history);
                    nextCopiesText.setVisibility(View.VISIBLE);
                    nextCopiesIcon.setVisibility(View.GONE);
                } else if (lastFeedTime == null && nextFeedTime != null) {
                    detailLine2.setVisibility(View.VISIBLE);
                    detailLine2.setText(getResources().getString(R.string.room_detail_feed_lastfeedTime));
                    lastCopiesText.setText(R.string.no_feed_history);
                    lastCopiesText.setVisibility(View.VISIBLE);
                    lastTimeText.setVisibility(View.GONE);
                    lastCopiesIcon.setVisibility(View.GONE);
                    detailLine3.setVisibility(View.VISIBLE);
                    detailLine3.setText(getResources().getString(R.string.room_detail_feed_nextfeedTime));
                    nextTimeText.setVisibility(View.VISIBLE);
                    nextCopiesText.setVisibility(View.VISIBLE);
                    nextCopiesText.setText(nextCopies);
                    nextTimeText.setText(nextFeedTime);
                    nextCopiesIcon.setVisibility(View.VISIBLE);
                } else if (lastFeedTime != null && nextFeedTime != null) {
                    detailLine2.setVisibility(View.VISIBLE);
                    detailLine2.setText(getResources().getString(R.string.room_detail_feed_lastfeedTime));
                    lastCopiesText.setVisibility(View.VISIBLE);
                    lastTimeText.setVisibility(View.VISIBLE);
                    lastCopiesText.setText(lastCopies);
                    lastTimeText.setText(lastFeedTime);
                    lastCopiesIcon.setVisibility(View.VISIBLE);
                    detailLine3.setVisibility(View.VISIBLE);
                    detailLine3.setText(getResources().getString(R.string.room_detail_feed_nextfeedTime));
                    nextTimeText.setVisibility(View.VISIBLE);
                    nextCopiesText.setVisibility(View.VISIBLE);
                    nextCopiesText.setText(nextCopies);
                    nextTimeText.setText(nextFeedTime);
                    nextCopiesIcon.setVisibility(View.VISIBLE);
                }
            } else {
                detailLine2.setVisibility(View.VISIBLE);
                detailLine2.setText(getResources().getString(R.string.noFeedPlan));
                lastCopiesText.setVisibility(View.GONE);
                lastTimeText.setVisibility(View.GONE);
                lastCopiesIcon.setVisibility(View.GONE);
                detailLine3.setVisibility(View.GONE);
                nextCopiesText.setVisibility(View.GONE);
                nextTimeText.setVisibility(View.GONE);
                nextCopiesIcon.setVisibility(View.GONE);
            }
            // Passes the same array on; loadFeedChart may append a placeholder to it.
            loadFeedChart(records);
        } catch (Exception e) {
            Logger.printThrowable("RoomActivity", e);
        }
    }

    @Override
    public void onFullScreenExit() {
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                feedChart.setVisibility(View.VISIBLE);
            }
        }, 500L);
    }

    @Override
    public void enterPortrait() {
        findViewById(R.id.room_detail_roomTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.room_footbar).setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(3, R.id.room_detail_roomTitle);
        params.height = (int) (displayType * 0.75D);
        surfaceFrame.setLayoutParams(params);
    }

    @Override
    public void enterLandscape() {
        findViewById(R.id.room_detail_roomTitle).setVisibility(View.GONE);
        findViewById(R.id.room_footbar).setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        surfaceFrame.setLayoutParams(params);
    }

    @Override
    public void requestFeedPet() {
        if (canToggle) {
            isCollapsed = !isCollapsed;
            canToggle = false;
            animateSecondButton();
            animateFirstButton();
        }
    }

    @Override
    public void bindListeners() {
        findViewById(R.id.room_detail_backtoRoomList).setOnClickListener(this);
        findViewById(R.id.picshow).setOnClickListener(this);
        findViewById(R.id.mBtn_share_photo).setOnClickListener(this);
        if (adminUserStyle == null || "".equals(adminUserStyle)) {
            findViewById(R.id.openSlidingMenu).setOnClickListener(this);
        } else if (Integer.parseInt(adminUserStyle) == 0) {
            findViewById(R.id.openSlidingMenu).setVisibility(View.GONE);
        } else {
            findViewById(R.id.openSlidingMenu).setOnClickListener(this);
        }
        picShowImage.setOnClickListener(this);
    }

    @Override
    public void initTracking() {
        super.initTracking();
        firstLoad = true;
        device = DeviceManager.getInstance().findDevice(username, getIntent().getStringExtra("deviceId"));
        adminUserStyle = device.getAdminUserStyle();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson((byte) 50, ""));
    }

    @Override
    public void initData() {
        AppConfig.getInstance().registerActivity(activity, "RoomActivity");
        device.getDeviceState().intValue();
        // 75dp converted to pixels becomes the button travel distance.
        dpOffset = ScreenUtil.dpToPx(75.0F);
    }

    @Override
    public void afterInit() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galberex.action.refresh_device_info");
        filter.addAction("com.galberex.action.execute_feedanima");
        filter.addAction("com.galberex.action.update_device_info");
        filter.addAction("com.galberex.action.canceled_device_sharing");
        filter.addAction("com.galberex.action.changed_device_status");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_room_detail);
        getWindow().addFlags(128);
        detailFragment = new VideoAreaFragment();
        controlFragment = new RoomMenuFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.surfaceframe, detailFragment).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.room_footbar, controlFragment).commit();
        // Each fragment gets a reference to the other so call state and controls can interact;
        // commit only schedules the transactions, so the fragments may not yet be attached here.
        controlFragment.setRoomStatus(detailFragment);
        detailFragment.setCallControlBar(controlFragment);
        // The three-step guide is shown once: the pref is cleared right after. It is skipped for
        // the ru_RU locale.
        if (prefs.getBoolean("indicate_activity", true) && !AppConfig.getInstance().getLocale().equals("ru_RU")) {
            showIndicatorOverlay();
            prefs.edit().putBoolean("indicate_activity", false).apply();
        }
        // Must run before drawerLayout is used by showOfflineDialog or onKeyDown.
        setupDrawer();
        surfaceFrame = (FrameLayout) findViewById(R.id.surfaceframe);
        picShowImage = (SimpleDraweeView) findViewById(R.id.picshow);
        animPicShow = (SimpleDraweeView) findViewById(R.id.anim_picshow);
        lastCopiesIcon = (ImageView) findViewById(R.id.img_last_feeding_copies);
        nextCopiesIcon = (ImageView) findViewById(R.id.img_next_feeding_copies);
        detailLine2 = (TextView) findViewById(R.id.feedingDetail_desc_line2);
        lastCopiesText = (TextView) findViewById(R.id.last_feeding_copies);
        lastTimeText = (TextView) findViewById(R.id.last_feeding_time);
        detailLine3 = (TextView) findViewById(R.id.feedingDetail_desc_line3);
        nextTimeText = (TextView) findViewById(R.id.next_feeding_time);
        nextCopiesText = (TextView) findViewById(R.id.next_feeding_copies);
        chartScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        feedChart = (LineView) findViewById(R.id.ll_acharView);
        ((TextView) findViewById(R.id.mTxt_device_name)).setText(device.getDeviceName());
        ((TextView) findViewById(R.id.mTxt_menu_title)).setText(getResources().getString(R.string.seting));
        // The snapshot overlay uses displayType as its width with a 4:3 height, the same as the
        // video frame in portrait.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayType, (int) (displayType * 0.75D));
        animPicShow.setLayoutParams(params);
        loadAlbumIcon();
        firstButton = (Button) findViewById(R.id.btn_cg);
        secondButton = (Button) findViewById(R.id.btn_dg);
        firstButtonParent = (RelativeLayout) findViewById(R.id.btn_cg_parent);
        secondButtonParent = (RelativeLayout) findViewById(R.id.btn_dg_parent);
        buttonParents.add(firstButtonParent);
        buttonParents.add(secondButtonParent);
    }

    /**
     * Opens the right drawer and unlocks it (mode 0) so it can be swiped closed; onDrawerClosed
     * locks it again.
     */
    public void showOfflineDialog() {
        drawerLayout.openDrawer(5);
        drawerLayout.setDrawerLockMode(0, 5);
    }

    /**
     * Adds a full-screen guide image over the drawer layout. Taps change image 1 to 2 and 2 to 3,
     * and a tap on image 3 removes the overlay.
     */
    public void showIndicatorOverlay() {
        indicatorStep = 1;
        DrawerLayout parent = (DrawerLayout) findViewById(R.id.videopage_drawerLayout);
        ImageView indicator = new ImageView(this);
        indicator.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        indicator.setScaleType(ImageView.ScaleType.FIT_XY);
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.indicate_1));
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (indicatorStep == 1) {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.indicate_2));
                    indicatorStep = 2;
                } else if (indicatorStep == 2) {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.indicate_3));
                    indicatorStep = 3;
                } else if (indicatorStep == 3) {
                    parent.removeView(indicator);
                }
            }
        });
        parent.addView(indicator);
    }

    /**
     * Applies a device-info response. Only statusCode 0 is processed; a missing code defaults to
     * −1 and the response is ignored. Device fields are saved first, then feed plans and a month
     * of history, then the screen is redrawn.
     */
    private void updateDeviceInfo(String raw) {
        try {
            JSONObject response = new JSONObject(raw);
            if (response.optInt("statusCode", -1) == 0) {
                JSONObject info = response.getJSONObject("device");
                String lastFeed = info.optString("lastFeedTime");
                // Amounts are converted to portions by integer division by 25, e.g. 75 gives 3 and
                // 60 gives 2; a missing amount gives 0.
                int lastQuantity = info.optInt("lastFeedAmount", 0) / 25;
                String nextFeed = info.optString("nextFeedTime");
                int nextQuantity = info.optInt("nextFeedAmount", 0) / 25;
                device.setDeviceAudioVolume(info.optInt("volume", 0));
                device.setDeviceAudioType(info.optInt("audioType", 0));
                device.setDeviceModel(info.optString("deviceModel"));
                device.setDeviceIpAddress(info.optString("ipAddress"));
                device.setDeviceSerialNumber(info.optString("serialNumber"));
                device.setDeviceMacAddress(info.optString("macAddress"));
                device.setDeviceVersionCode(info.optInt("sysVersion", 0));
                device.setDeviceTimeCity(info.optString("timezone"));
                device.setDeviceFirmwareVersion(info.optString("firmwareVersion"));
                device.setLastFeedingTime(lastFeed);
                device.setNextFeedingTime(nextFeed);
                device.setLastFeedingCopies(String.valueOf(lastQuantity));
                device.setNextFeedingCopies(String.valueOf(nextQuantity));
                DeviceManager.getInstance().update(device);
                // A missing "feedPlans" or "feedRecordsPreviousOneMonth" array throws here, after
                // the device update is already saved, which skips the history save and the
                // refresh.
                saveFeedPlans(response.getJSONArray("feedPlans"));
                JSONArray records = response.getJSONArray("feedRecordsPreviousOneMonth");
                FeedingManager.saveFeedHistory(records, device.getDeviceId());
                refreshLayout();
            }
        } catch (JSONException e) {
            Logger.printThrowable("RoomActivity", e);
        }
    }

    @Override
    public void showPicture() {
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.take_snapshot_anim);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animPicShow.setVisibility(View.GONE);
                animPicShow.setImageBitmap(null);
                loadAlbumIcon();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animPicShow.startAnimation(anim);
    }

    /**
     * After 500ms (time for layout) scrolls to the chart's measured width, clamped at 0, which
     * brings its right end (the latest dates) into view. The data is set again and the chart made
     * visible 1s later; chartBusy is then released and any queued refresh is run.
     */
    public void scrollToChart(final ArrayList<Integer> dataList, final View scrollView, final View chartView) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollView != null && chartView != null) {
                    int width = ScreenUtil.measureWidth(chartView);
                    if (width < 0) {
                        width = 0;
                    }
                    scrollView.scrollTo(width, 0);
                    feedChart.setDataList(dataList);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            feedChart.setVisibility(View.VISIBLE);
                        }
                    }, 1000L);
                    chartBusy = false;
                    if (pendingRefresh) {
                        pendingRefresh = false;
                        refreshLayout();
                    }
                }
            }
        }, 500L);
    }

    /**
     * Replaces, rather than merges, the stored plans for this device. Entries that fail to parse
     * are logged and skipped, and an empty array clears all plans. The rest is sorted and saved,
     * then a broadcast asks plan lists to reload.
     */
    protected void saveFeedPlans(JSONArray plans) {
        List<FeedPlan> planList = new ArrayList<>();
        for (int i = 0; i < plans.length(); i++) {
            try {
                JSONObject planJson = plans.getJSONObject(i);
                FeedPlan plan = new FeedPlan();
                plan.setDeviceId(device.getDeviceId());
                plan.setPlanId(planJson.optString("planId"));
                plan.setIsDetail(false);
                plan.setFeedTime(planJson.optString("feedTime"));
                plan.setPlanStatus(planJson.optInt("planStatus"));
                plan.setFeedScore(planJson.optInt("feedScore"));
                plan.setDeviceIdentifer(planJson.optInt("deviceIdentifer"));
                planList.add(plan);
            } catch (Exception e) {
                Logger.printThrowable("RoomActivity", e);
            }
        }
        FeedPlanManager.getInstance().deleteByDevice(device.getDeviceId());
        FeedPlanManager planManager = FeedPlanManager.getInstance();
        FeedPlanListAdapter.sortPlans(planList);
        planManager.saveAll(planList);
        sendBroadcast(new Intent("com.galberex.action.refresh_feedplan_list"));
    }

    @Override
    public void setPicturePath(String filePath) {
        if (filePath != null) {
            FrescoImageLoader.loadImage(animPicShow, "file://" + filePath, displayType, (int) (displayType * 0.75D));
            animPicShow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs scale, rotation and the position animator together over 500ms. Expanding grows from
     * 0.005 to full size while turning 0→180→360 degrees; collapsing shrinks to 0.05 while turning
     * 0→−360→−180.
     */
    private void playButtonAnimation(View target, ValueAnimator anim) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleX;
        ObjectAnimator scaleY;
        ObjectAnimator rotation;
        if (!isCollapsed) {
            scaleX = ObjectAnimator.ofFloat(target, "scaleX", new float[]{0.005F, 1.0F});
            scaleY = ObjectAnimator.ofFloat(target, "scaleY", new float[]{0.005F, 1.0F});
            rotation = ObjectAnimator.ofFloat(target, "rotation", new float[]{0.0F, 180.0F, 360.0F});
        } else {
            scaleX = ObjectAnimator.ofFloat(target, "scaleX", new float[]{1.0F, 0.05F});
            scaleY = ObjectAnimator.ofFloat(target, "scaleY", new float[]{1.0F, 0.05F});
            rotation = ObjectAnimator.ofFloat(target, "rotation", new float[]{0.0F, -360.0F, -180.0F});
        }
        AnimatorSet scaleSet = new AnimatorSet();
        // Both play(...) chains start with anim, so scaleX, scaleY, rotation and the position
        // animator all start together and share the 500ms duration set below.
        scaleSet.play(scaleX).with(anim).with(rotation);
        scaleSet.play(scaleY).with(anim);
        scaleSet.setDuration(500L);
        scaleSet.start();
    }

    /**
     * Draws the feed history chart unless a load is in progress, in which case it only records
     * that a refresh is pending.
     */
    private void loadFeedChart(JSONArray data) {
        if (!chartBusy) {
            chartBusy = true;
            // An empty history gets one zero record dated today, so the chart always has a point
            // to draw.
            if (data.length() == 0) {
                try {
                    String today = DateUtils.formatNow("yyyy-MM-dd");
                    JSONObject placeholder = new JSONObject();
                    placeholder.put("feedAmount", "0");
                    placeholder.put("feedDate", "" + today);
                    placeholder.put("feedTimes", "0");
                    placeholder.put("device_id", device.getDeviceId());
                    data.put(data.length(), placeholder);
                } catch (Exception e) {
                    Logger.printThrowable("RoomActivity", e);
                }
            }
            ArrayList<String> dates = ChartViewUtil.extractDates(data);
            ArrayList<Integer> amounts = ChartViewUtil.extractAmounts(data);
            feedChart.setBottomTextList(dates);
            feedChart.setShowPopup(1);
            feedChart.setDataList(amounts);
            scrollToChart(amounts, chartScroll, feedChart);
            // The first chart load of the session also starts the video connection, once.
            if (firstLoad) {
                firstLoad = false;
                detailFragment.autoConnect();
            }
        } else {
            pendingRefresh = true;
        }
    }

    @Override
    public void onFullScreenEnter() {
        feedChart.setVisibility(View.GONE);
    }
}
