/*
 * Plays a bundled dog or cat sound once. The constructor picks the raw resource for code 1 or 2,
 * adds completion and error listeners that reset and release the player, and starts playback at
 * once, so each instance plays a single time.
 */
package com.galberex.hp.core.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.easething.happypet.R;
import com.galberex.hp.util.Logger;

public class Mp3Player {
	private MediaPlayer player;

	public Mp3Player(Context context, int resources) {
		Boolean looping = false;
		if (resources == 1) {
			player = MediaPlayer.create(context, R.raw.dog);
		} else if (resources == 2) {
			player = MediaPlayer.create(context, R.raw.cat);
		} else {
			player = new MediaPlayer();
			player.release();
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
                resetPlayer();
				releasePlayer();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                resetPlayer();
				releasePlayer();
				// Returning false tells MediaPlayer the error was not handled here.
				return false;
			}
		});
		play();
	}

    private void resetPlayer(){
        try {
            if (player != null) {
                player.stop();
            }
            player.reset();
        } catch (Exception e) {
            Logger.printThrowable("Mp3Player", e);
        }
    }

	private void releasePlayer() {
		try {
			player.release();
			player = null;
		} catch (Exception e) {
			Logger.printThrowable("Mp3Player", e);
		}
	}

	/**
	 * MediaPlayer.create returns a player that is already prepared, so play stops it first; this
	 * moves it to the stopped state, where prepare is allowed again before start.
	 */
	public void play() {
		try {
			if (player != null) {
				player.stop();
			}
			player.prepare();
			player.start();
		} catch (Exception e) {
			Logger.printThrowable("Mp3Player", e);
		}
	}
}
