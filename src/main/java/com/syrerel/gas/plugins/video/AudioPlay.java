/*
 * Plays an audio file on a new MediaPlayer and reports once through the listener: code 1 when
 * playback ends, and -1 on a player error or a setup exception, with the player released first on
 * each path.
 */
package com.syrerel.gas.plugins.video;

import android.content.Context;
import android.media.MediaPlayer;

import com.syrerel.gas.comm.Logs;

import java.util.Vector;

/**
 * 播放音频文件，播放结束或出错时回调 code "1" 播放完成 / "-1" 播放失败
 */
public class AudioPlay {
	// 播放中的对象，防止被回收而中断播放
	private static Vector<MediaPlayer> mPlayers = new Vector<MediaPlayer>();

	public interface AudioPlayListener {
		public void callback(String code, String message);
	}

	/**
	 * prepare() is synchronous, so a bad path fails inside the try and is reported at once.
	 */
	public static void play(Context context, String path, final AudioPlayListener listener) {
		final MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(path);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					release(player);
					listener.callback("1", "播放完成");
				}
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					release(player);
					listener.callback("-1", "播放失败[" + what + "/" + extra + "]");
					// Returning true marks the error as handled, so the completion listener does
					// not also fire.
					return true;
				}
			});
			mp.prepare();
			mPlayers.add(mp);
			mp.start();
		} catch (Exception e) {
			Logs.e(e);
			release(mp);
			listener.callback("-1", "播放失败[" + e.getMessage() + "]");
		}
	}

	private static void release(MediaPlayer mp) {
		mPlayers.remove(mp);
		mp.release();
	}
}
