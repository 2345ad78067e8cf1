/*
 * Plays one raw audio resource per call with a fresh MediaPlayer that releases itself on
 * completion.
 */
package com.miravo.util;

import android.content.Context;
import android.media.MediaPlayer;

/** 播放 raw 下的提示音 */
public class PlayerHelper {

	public void playLocalMp3(Context context, int resId) {
		MediaPlayer player = MediaPlayer.create(context, resId);
		// create gives null when the resource cannot be prepared; that case is logged and nothing
		// plays.
		if (player == null) {
			QLLog.e(context, "PlayerHelper", "cannot play " + resId);
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
