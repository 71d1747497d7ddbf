/*
 * Tests the feeding sound screen from the room drawer: choosing a bundled sound or the custom
 * recording, the volume slider, uploading a recording, dropping a take that is too short, and
 * downloading a recording when the screen opens. Before each test, the MediaPlayer shadow is told
 * to report durations worked out from AMR file sizes, so the app's length check sees real lengths.
 * record writes AMR bytes built by amr into the recorder's temporary file between the long press
 * and the release.
 */
package com.galberex.hp.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.easething.happypet.R;
import com.galberex.hp.core.audio.AudioRecordManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The feeding sound screen from the room drawer. */
public class FeedSoundTest extends SettingsTestBase {

    /** Three seconds of AMR-NB: the header and 150 frames of 32 bytes (20 ms each). */
    private static final byte[] RECORDING = amr(150);

    @Before
    public void media() {
        // MediaPlayer (ShadowMediaPlayer): an AMR file lasts 20 ms per 32-byte frame; the bundled sounds 1 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File f = new File(pathOf(source));
            // Worked numbers: 150 frames make a 4806-byte file, and (4806 − 6) / 32 × 20 = 3000
            // ms; 45 frames give 900 ms. A source that is not a file reports 1000 ms.
            return new ShadowMediaPlayer.MediaInfo(f.isFile() ? (int) (f.length() - 6) / 32 * 20 : 1000, 0);
        });
    }

    @Test
    public void soundTypeAndVolumeReachTheDevice() {
        openRoom();
        Activity screen = openFromDrawer(R.id.mtxt_gexing_recording);
        ((RadioButton) screen.findViewById(R.id.mRb_default_sound2)).performClick();
        waitUntil(() -> feeder.audioType == 2);
        SeekBar volume = screen.findViewById(R.id.btn_ajust_device_volume);
        volume.setProgress(30);
        // setProgress does not end a touch, so the listener's onStopTrackingTouch is called by
        // hand after it.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        waitUntil(() -> feeder.volume == 30);
    }

    @Test
    public void customRecordingIsUploadedAndNamedToTheDevice() throws Exception {
        openRoom();
        Activity screen = openFromDrawer(R.id.mtxt_gexing_recording);
        ((RadioButton) screen.findViewById(R.id.mCb_gexing_record)).performClick();
        waitUntil(() -> feeder.audioType == 3);
        record(screen, RECORDING);
        // The upload is named after the device id with an .amr extension, and its bytes must match
        // the recording exactly.
        waitUntil(() -> (DEVICE + ".amr").equals(feeder.feedAudioName));
        assertArrayEquals(RECORDING, feeder.feedAudio);
    }

    @Test
    public void takeUnderASecondIsDroppedNotUploaded() throws Exception {
        openRoom();
        Activity screen = openFromDrawer(R.id.mtxt_gexing_recording);
        ((RadioButton) screen.findViewById(R.id.mCb_gexing_record)).performClick();
        // By the duration rule above, 45 frames last 900 ms, which is below one second.
        record(screen, amr(45)); // 0.9 s
        waitUntil(() -> screen.getString(R.string.recordToShort).equals(ShadowToast.getTextOfLatestToast()));
        // A short take leaves no saved file in the feed folder and makes no upload call.
        assertFalse(new File(feedDir(), AudioRecordManager.getAudioFileName(DEVICE)).exists());
        assertEquals(0, server.httpCalls("audio?method=uploadFeedAudio"));
    }

    @Test
    public void customSoundIsDownloadedWhenTheScreenOpens() throws Exception {
        feeder.audioType = 3;
        feeder.feedAudio = RECORDING; // uploaded from another phone of the account
        openRoom();
        Activity screen = openFromDrawer(R.id.mtxt_gexing_recording);
        assertTrue(((RadioButton) screen.findViewById(R.id.mCb_gexing_record)).isChecked());
        File saved = new File(feedDir(), AudioRecordManager.getAudioFileName(DEVICE));
        // The test polls until the saved file reaches the recording's full length, because the
        // download finishes after the screen opens.
        waitUntil(() -> saved.length() == RECORDING.length);
        assertArrayEquals(RECORDING, Files.readAllBytes(saved.toPath()));
    }

    /** Long-presses the record button, speaks {@code sound} and lets go. */
    private static void record(Activity screen, byte[] sound) throws Exception {
        View button = screen.findViewById(R.id.record_widget);
        // The long press starts recording; the ACTION_UP event below ends it once the file holds
        // the bytes.
        button.performLongClick();
        // the microphone (ShadowMediaRecorder writes nothing) fills the recorder's file
        try (FileOutputStream out = new FileOutputStream(new File(feedDir(), AudioRecordManager.getTempAudioFileName(DEVICE)))) {
            out.write(sound);
        }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String feedDir() {
        return AudioRecordManager.getFeedDir(DEVICE);
    }

    private static String pathOf(DataSource source) {
        try {
            // DataSource keeps its path in the private field dataSource, so reflection reads it;
            // any reflection failure fails the test as an AssertionError.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] amr(int frames) {
        // amr(150) makes 6 + 150 × 32 = 4806 bytes: the 6-byte header first, then frames whose
        // first byte is 0x3C and whose other bytes stay zero.
        byte[] b = new byte[6 + frames * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, b, 0, 6);
        for (int i = 0; i < frames; i++) b[6 + i * 32] = 0x3C;
        return b;
    }
}
