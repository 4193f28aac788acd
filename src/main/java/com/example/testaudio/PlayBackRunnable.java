/*
 * Streams 16-bit stereo PCM at 44.1 kHz in a loop: an idle waveform while nothing is queued, then
 * the samples in audioData in buffer-sized chunks once bCanSendData is set. When the data is used
 * up, it clears its send state and switches RecordRunnable to receiving through shared static
 * fields. It runs until enableRunFlag is cleared, then releases the track.
 */
package com.example.testaudio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class PlayBackRunnable implements Runnable {

	/**
	 * Shared by all instances. The producer must fill audioData before setting this flag, because
	 * a null audioData clears it again.
	 */
	public static volatile boolean bCanSendData = false;
	public int m_out_buf_size = 0;
	private AudioTrack audioTrack = null;
	private short[] idleWave = null;
	public volatile boolean enableRunFlag = true;
	private Listener ltn = null;
	private int sendAlgoIndex = 0;
	public short[] audioData = null;
	private long timeThreadStart = 0;// ms, time the playback thread started

	private Context context = null;
	private AudioManager audioManager = null;

	public PlayBackRunnable(Listener ltn, int sendIdx) {
		this.ltn = ltn;
		this.sendAlgoIndex = sendIdx;
	}

	public void setContext(Context c) {
		this.context = c;
		if (this.context != null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
	}

	private boolean isWiredHeadsetOn() {
		// Without an AudioManager, because setContext was not called or got null, the output is
		// assumed to be plugged in.
		return audioManager != null ? audioManager.isWiredHeadsetOn() : true;
	}

	@Override
	public void run() {
		int num = 0;

		// 创建AudioTrack
		m_out_buf_size = AudioTrack.getMinBufferSize(44100,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size,
				AudioTrack.MODE_STREAM);

		// 创建空闲波
		idleWave = SendAlgo.makeIdleWave(this.sendAlgoIndex, m_out_buf_size / 2);

		// 开始播放
		audioTrack.play();

		timeThreadStart = System.currentTimeMillis();
		while (enableRunFlag) { // 运行直到 enableRunFlag 被清除
			if (!bCanSendData) {// 没有数据要发送时播放空闲波
				if (isWiredHeadsetOn()) {
					audioTrack.write(idleWave, 0, idleWave.length);
				}
				continue;
			}

			// 延时1秒
			if ((System.currentTimeMillis() - timeThreadStart) < 1000) {
				continue;
			}

			if (audioData == null) {
				bCanSendData = false;
				continue;
			}

			if (isWiredHeadsetOn()) {
				// Offsets and sizes count shorts, half the byte buffer size: with a 4000-byte
				// buffer, chunk num starts at sample 2000 * num and is 2000 samples long.
				audioTrack.write(audioData, m_out_buf_size * num / 2, m_out_buf_size / 2);
			}

			String strInfo = "audioTrack.write ";
			strInfo = strInfo + Integer.toString(num);
			Log.d("PlayBack Thread", strInfo);

			num++;
			if (audioData.length <= (num + 1) * m_out_buf_size / 2) {
				audioData = null;
				bCanSendData = false;
				num = 0;
				ServoRunnable.timeStartSend = System.currentTimeMillis();
				RecordRunnable.waveRecordOffset = 0;
				RecordRunnable.bCanReceiveData = true;
			}
		}

		audioTrack.stop();
		audioTrack.release();

		ltn.OnNotice("Playback Thread Stop!");
	}

}
