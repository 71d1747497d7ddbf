/*
 * Drives the app end to end through a signed-in room with Robolectric: `openRoom` sets up the
 * network, permissions and storage, signs in and opens the device's room. `startCall` then plays
 * video and boots the heartbeat service the app asked the host to start. Each test then acts on
 * room views and checks the `device` object's recorded state, the server's HTTP log,
 * `DeviceManager` records and files on storage. The static `VideoAreaFragment.isConnected` and the
 * heartbeat service outlive a test, so `endCall` resets both after each one.
 */
package com.galberex.hp.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.activity.RoomActivity;
import com.galberex.hp.core.audio.AudioRecordManager;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.service.HeartbeatService;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.fragment.VideoAreaFragment;

import com.facebook.common.internal.Supplier;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.galberex.hp.util.DialogManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import standin.DeviceStandIn;

/** Live video, device audio and night light, intercom and snapshots, from an open room. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps: the last frame and the snapshot are real files
public class VideoTest extends AppTestBase {

    /**
     * Device id; it also names the files under test, e.g. "feeder01_lastFrame.jpg" and the upload
     * "feeder01.amr".
     */
    private static final String DEVICE = "feeder01";
    /**
     * Set by `openRoom`; it records the commands the device received, its call user and its switch
     * states.
     */
    private DeviceStandIn device;
    private RoomActivity room;
    private VideoAreaFragment video;
    /**
     * Null unless `startCall` ran, which is why `endCall` checks it before destroying the service.
     */
    private ServiceController<HeartbeatService> heartbeat;

    @After
    public void endCall() {
        // Destroys the service created in `startCall`, so none carries into the next test.
        if (heartbeat != null) heartbeat.destroy();
        VideoAreaFragment.isConnected = false; // process-wide, as a new process would have it
    }

    /** Permissions granted, on Wi-Fi or mobile data: sign in, tap the device row, the room opens. */
    private void openRoom(boolean wifi) {
        device = server.addDevice(DEVICE, USER, "Kitchen feeder");
        // Sets a connected active network of type Wi-Fi or mobile; mobile is what `talk` uses to
        // get the data warning dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Granted up front, so tapping play asks for nothing unless a test revokes a permission,
        // as `callStartsWithTheMicrophoneAlthoughStorageIsDenied` does with storage.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage is there
        Activity home = signIn();
        ListView list = home.findViewById(R.id.device_listview);
        // The row is tapped only after the list holds exactly one row and that row's state text
        // reads online.
        waitUntil(() -> list.getChildCount() == 1);
        String online = app.getString(R.string.device_online);
        waitUntil(() -> online.contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.device_list_online_state)).getText()));
        list.getChildAt(0).findViewById(R.id.img_jump2nextpage).performClick();
        // The activity the row tap started is launched and used as the room.
        room = (RoomActivity) start(waitForStarted(home));
        video = (VideoAreaFragment) room.getSupportFragmentManager().findFragmentById(R.id.surfaceframe);
        // Tests act only after this flag is set, so every later click sees the camera as
        // permitted.
        waitUntil(() -> video.cameraPermitted); // the device's permissions (reply 90) are in
    }

    /** Taps play and waits until the call plays; the host starts the heartbeat service the app asks for. */
    private void startCall() {
        room.findViewById(R.id.video_play).performClick();
        waitUntil(() -> VideoAreaFragment.isConnected);
        // A one-element array, because the lambda cannot assign a local variable; each poll takes
        // the next started service, so any non-heartbeat starts are consumed and skipped.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(HeartbeatService.class.getName()));
        // `create` runs `onCreate`, and `startCommand(0, 1)` delivers the app's intent with flags
        // 0 and start id 1, as the system would.
        heartbeat = Robolectric.buildService(HeartbeatService.class, started[0]).create().startCommand(0, 1);
    }

    private long sent(int type) {
        // Counts the device's recorded commands whose COMMAND_TYPE field equals `type`; it is 0
        // when none match.
        return device.commands.stream().filter(c -> c.get("COMMAND_TYPE").getAsInt() == type).count();
    }

    private int icon(int viewId) {
        // Reads back, through the drawable's shadow, the drawable resource id the view's image
        // came from, so tests compare it with `R.drawable` ids.
        return shadowOf(((ImageView) room.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void callConnectsPlaysSendsHeartbeatsAndKeepsTheLastFrame() {
        openRoom(true);
        startCall();
        assertEquals(USER, device.callUser);
        assertEquals(R.drawable.btn_pause_video, icon(R.id.video_play));
        // Both the first type 29 command and exactly one client-data report must arrive before the
        // report's parameters are read.
        waitUntil(() -> sent(29) >= 1 && server.httpCalls("put?method=reportClientData") == 1);
        // On Wi-Fi (`openRoom(true)`), the one call is reported as a Wi-Fi video count of "1".
        assertEquals("1", server.lastHttpParams("put?method=reportClientData").get("wifiVideoAmount"));

        room.findViewById(R.id.video_play).performClick(); // stop
        File lastFrame = new File(FileManager.getLastFrameDir(), DEVICE + "_lastFrame.jpg");
        // All three must hold: the frame file is non-empty, the device has no call user, and the
        // database has a capture time.
        waitUntil(() -> lastFrame.length() > 0 && device.callUser == null // command 22 reached the device
                && DeviceManager.getInstance().findDevice(USER, DEVICE).getCaptureLastFrameTime() != null); // the frame is written
        assertEquals(640, BitmapFactory.decodeFile(lastFrame.getPath()).getWidth()); // the device's picture size
        assertEquals(R.drawable.selector_video, icon(R.id.video_play));
        // Stopping the call stops the heartbeat service.
        assertEquals(HeartbeatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        String captured = DeviceManager.getInstance().findDevice(USER, DEVICE).getCaptureLastFrameTime();
        // The capture time has the shape of four-digit year, two-digit month and day, then hour,
        // minute and second; the message shows the actual value on failure.
        assertTrue(captured, captured.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void callStartsWithTheMicrophoneAlthoughStorageIsDenied() {
        openRoom(true);
        // Storage was granted in `openRoom`; revoking it here makes the play tap ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // as on Android 13+
        room.findViewById(R.id.video_play).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(room).getLastRequestedPermission(); // the system asks for storage
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Denies the request and runs the pending main-looper work, so any dialog the denial
        // causes is already showing.
        room.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(room.getMainLooper()).idle();
        String micDenied = app.getString(R.string.message_dialog_mic_permission_denied);
        // Storage denial must not show the microphone-denied message.
        assertFalse("the mic-denied dialog shows", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(R.id.dialog_message) != null
                && micDenied.contentEquals(((TextView) d.findViewById(R.id.dialog_message)).getText())));
        waitUntil(() -> VideoAreaFragment.isConnected);
        assertEquals(USER, device.callUser);
    }

    @Test
    public void speakerAndNightLightSwitchesFollowTheDevicesReplies() {
        openRoom(true);
        room.findViewById(R.id.video_voice).performClick();
        // Both the device and the stored device record must show audio 0 before the icon is
        // checked.
        waitUntil(() -> device.audioStatus == 0 && DeviceManager.getInstance().findDevice(USER, DEVICE).getDeviceAudioStatus() == 0);
        assertEquals(R.drawable.surface_voiceclose, icon(R.id.video_voice));

        room.findViewById(R.id.mBtn_room_led6).performClick();
        waitUntil(() -> device.led6Status == 1 && DeviceManager.getInstance().findDevice(USER, DEVICE).getDeviceLed6Status() == 1);
        assertEquals(R.drawable.open_led6, icon(R.id.mBtn_room_led6));
        waitUntil(() -> server.httpCalls("put?method=reportOperation") == 2); // operations 6 and 7
    }

    /**
     * Long-presses the intercom button after the play button got the microphone (the data
     * warning declined), "speaks" for the given time and lets go.
     */
    private String talk(int seconds) throws IOException {
        // Mobile data, so tapping play raises the data warning that the loop below declines.
        openRoom(false);
        room.findViewById(R.id.video_play).performClick();
        for (Dialog d : ShadowDialog.getShownDialogs()) // the data warning; a loading dialog may be up too
            if (d.isShowing() && d.findViewById(R.id.cancle) != null) d.findViewById(R.id.cancle).performClick();
        View intercom = room.findViewById(R.id.img_menu_intercom);
        intercom.performLongClick();
        // The host has no microphone: the test writes what the recorder would, AMR-NB frames of
        // 20 ms, and tells Robolectric's media player the length of that sound.
        String path = shadowOf(AudioRecordManager.recorder).getOutputPath();
        // A 6-byte header plus 50 frames per second of 32 bytes each; for 3 seconds that is 6 + 32
        // * 50 * 3 = 4806 bytes.
        byte[] amr = new byte[6 + 32 * 50 * seconds];
        System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
        Arrays.fill(amr, 6, amr.length, (byte) 0x3c);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(amr);
        }
        // Registers a duration of `seconds * 1000` ms for that path, so a media player opened on
        // the file reports it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        long now = SystemClock.uptimeMillis();
        // A release event ends the long press and lets the app act on the recording.
        intercom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        return path;
    }

    @Test
    public void intercomMessageIsUploadedAndPlayedByTheDevice() throws IOException {
        String path = talk(3);
        String success = app.getString(R.string.intercom_success);
        waitUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.httpCalls("audio?method=uploadVoiceAudio"));
        // The upload is named after the device, not after the recorder's output file.
        assertEquals(DEVICE + ".amr", server.lastHttpParams("audio?method=uploadVoiceAudio").get("audioFileName"));
        // The device must receive byte for byte what was written at `path`.
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), device.lastVoice);
        assertEquals(0, sent(19));
    }

    @Test
    public void recordingShorterThanTwoSecondsIsNotSent() throws IOException {
        // One second, under the two-second minimum the test name gives, so nothing is uploaded.
        talk(1);
        String tooShort = app.getString(R.string.recordToShort);
        waitUntil(() -> tooShort.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.httpCalls("audio?method=uploadVoiceAudio"));
        assertEquals(0, sent(27));
    }

    /** The picture a Fresco view was last asked to show: its controller's image request. */
    private static Uri shownUri(SimpleDraweeView view) {
        try {
            Object supplier = null;
            // Walks up the controller's class chain until some class declares a field of Fresco
            // `Supplier` type, then reads that field's value.
            for (Class<?> c = view.getController().getClass(); supplier == null; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (Supplier.class.isAssignableFrom(f.getType())) supplier = read(f, view.getController());
            // Scans the supplier's own fields for the `ImageRequest` and returns its source URI;
            // null if none holds one.
            for (Field f : supplier.getClass().getDeclaredFields())
                if (read(f, supplier) instanceof ImageRequest) return ((ImageRequest) read(f, supplier)).getSourceUri();
            return null;
        } catch (IllegalAccessException e) {
            // Reflection failure fails the test instead of being declared by callers.
            throw new AssertionError(e);
        }
    }

    private static Object read(Field f, Object o) throws IllegalAccessException {
        // The fields read are not public, so access checks are turned off first.
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void snapshotGoesToTheAlbumAndTheRoomsAlbumIcon() {
        openRoom(true);
        startCall();
        room.findViewById(R.id.img_menu_capture).performClick();
        // The loading dialog closing marks the end of the capture.
        waitUntil(() -> !DialogManager.isDialogShowing()); // "taking the picture" ends
        String name = DeviceManager.getInstance().findDevice(USER, DEVICE).getDeviceAlbumIcon();
        // The room's album view must show the new picture, addressed as the album URL plus "/"
        // plus the stored icon name.
        assertEquals(Uri.parse(FileManager.getAlbumPicUrl() + "/" + name), shownUri(room.findViewById(R.id.picshow)));
        BitmapFactory.Options png = new BitmapFactory.Options();
        // Reads only the header: no bitmap is made, but the MIME type and size are filled in.
        png.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(FileManager.getAlbumPicDir(), name).getPath(), png);
        assertEquals("image/png", png.outMimeType);
        // 480 high, matching the 640-wide last frame in the first test.
        assertEquals(480, png.outHeight); // the device's picture
    }

    @Test
    public void unansweredHeartbeatsStopTwelveSecondsAfterTheCallStarted() {
        openRoom(true);
        device.answerHeartbeats = false; // the device no longer answers 0x1D with 68
        startCall();
        long started = System.currentTimeMillis();
        // Waits past 13.5 s from the start of the call, longer than the 12 s in the test name, so
        // a fifth heartbeat would already have been counted.
        waitUntil(() -> System.currentTimeMillis() - started > 13500);
        assertEquals(4, sent(29)); // one every 3 s, at 0, 3, 6 and 9 s; none at 12 s: the call counts as dead
    }
}
