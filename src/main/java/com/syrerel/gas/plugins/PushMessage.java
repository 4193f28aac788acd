/*
 * Plays a notification sound for an Explorer. When the handler receives message 90, it runs
 * MediaPlayer(), which creates a player for the raw `msg` resource and starts it. The player is
 * released and cleared on completion or error. stop() halts the animation only if one is set.
 */
package com.syrerel.gas.plugins;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.R;

public class PushMessage {
	private Context ctx = null;
	private MediaPlayer mP = null;
	private Explorer exp = null;
	private ImageView mImage = null;
	private AnimationDrawable mAnimation = null;

	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 90) {
				MediaPlayer();
			}
		}
	};

	public PushMessage(Context p) {
		ctx = p;
		// The cast throws ClassCastException if the context is not an Explorer.
		exp = (Explorer) ctx;
	}

	public void accept(final String str) {
	}

	private void start() {
	}

	private void stop() {
		if (mAnimation != null)
			mAnimation.stop();
	}

	private void MediaPlayer() {
		try {

			// MediaPlayer.create returns null on failure; start() then throws, and the catch only
			// logs it.
			mP = MediaPlayer.create(ctx, R.raw.msg);

			mP.start();

			mP.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					mp.release();
					// Clearing the field after release keeps a released player from being reused.
					mP = null;
				}
			});

			mP.setOnErrorListener(new OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mp.release();
					mP = null;
					return true;
				}
			});

		} catch (Exception e) {
			Log.d("Adms", e.toString());
		}
	}
}
