/*
 * Stand-in for AppRTC's AppRTCAudioManager (org.appspot.apprtc, under the vendor's package name,
 * whose init takes the speaker choice), which no registry serves: sets the phone's audio up for a
 * call and puts it back as it was afterwards.
 */
package com.org.appspot.apprtc;

import android.content.Context;
import android.media.AudioManager;

public class AppRTCAudioManager {

    private final Runnable onStateChangeListener;
    private final AudioManager audioManager;
    private boolean initialized;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager(context, deviceStateChangeListener);
    }

    private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        this.onStateChangeListener = deviceStateChangeListener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Saves the audio state, takes audio focus for a voice call and routes to the speaker if asked. */
    public void init(boolean useSpeakerphone) {
        if (initialized) {
            return;
        }
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(useSpeakerphone && !audioManager.isWiredHeadsetOn());
        initialized = true;
        if (onStateChangeListener != null) {
            onStateChangeListener.run();
        }
    }

    /** Puts back the audio state saved by init. */
    public void close() {
        if (!initialized) {
            return;
        }
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
        initialized = false;
    }
}
