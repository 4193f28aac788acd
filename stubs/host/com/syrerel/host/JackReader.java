/*
 * Stand-in for the audio-jack card reader (tests only), replacing the reader
 * hardware behind the phone's audio jack. As the AudioTrack shadow it
 * hears what the app plays: the left channel's UART bytes (8N1, 101 frames a byte between two
 * 171-frame preambles), a frame cmd ‖ X with X the XOR of cmd (Utils.getBufferWithFrame). It
 * answers the command from the card in the reader (SimCard) and plays reply ‖ X back into
 * AudioRecord as the decoder expects: per two bytes a unit of 20 low and 15 high samples and 17
 * Manchester cells of 10 (b0, b1 LSB first, then bit 16; 1 = high then low); the last unit of an
 * odd reply carries one byte with bit 16 set (Utils.tranlateData).
 */
package com.syrerel.host;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.example.testaudio.RecordRunnable;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class JackReader extends ShadowAudioTrack {
	private static final int[] CENTRE = { 15, 24, 33, 42, 52, 61, 70, 79 };
	private static final short H = 32760, L = -32760;

	/** The card in the reader, or null. */
	public static volatile SimCard card;

	private static short[] burst = new short[80000];
	private static int frames = 0;
	private static byte[] reply;
	private static short[] wave;
	private static int sent;

	/** Plugs the reader in with the given card (the headset is reported on). */
	public static void plugIn(Context c, SimCard inserted) {
		((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		card = inserted;
		synchronized (JackReader.class) {
			reply = null;
			wave = null;
			frames = 0;
		}
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				boolean can = RecordRunnable.bCanReceiveData;
				Arrays.fill(buf, off, off + size, (short) 0);
				play(can, buf, off, size);
				pause(size / 4 / 44);
				return size;
			}
		});
	}

	@Implementation
	protected int native_write_short(short[] a, int off, int size, int fmt, boolean blocking) {
		for (int i = 0; i + 1 < size; i += 2) {
			hear(a[off + i]);
		}
		pause(size * 10 / 882);
		return size;
	}

	private static synchronized void hear(short left) {
		if (left != 0) {
			if (frames < burst.length) {
				burst[frames++] = left;
			}
			return;
		}
		if (frames == 0) {
			return;
		}
		int n = (frames - 342) / 101;
		frames = 0;
		if (n < 2) {
			return;
		}
		byte[] f = new byte[n];
		for (int k = 0; k < n; k++) {
			for (int j = 0; j < 8; j++) {
				if (burst[171 + 101 * k + CENTRE[j]] > 0) {
					f[k] |= 1 << j;
				}
			}
		}
		byte x = 0;
		for (int i = 0; i < n - 1; i++) {
			x ^= f[i];
		}
		byte[] cmd = Arrays.copyOf(f, n - 1);
		if (x != f[n - 1] || card == null) {
			return;
		}
		byte[] r = card.answer(cmd);
		x = 0;
		for (byte b : r) {
			x ^= b;
		}
		reply = SimCard.join(r, new byte[] { x });
		wave = null;
	}

	/** Fills one read with the queued reply's wave, once the app listens. */
	private static synchronized void play(boolean listening, short[] buf, int off, int size) {
		if (!listening || (reply == null && wave == null)) {
			return;
		}
		if (wave == null) {
			wave = wave(reply, size);
			reply = null;
			sent = 0;
		}
		int n = Math.min(size, wave.length - sent);
		System.arraycopy(wave, sent, buf, off, n);
		sent += n;
		if (sent == wave.length) {
			wave = null;
		}
	}

	/** Lead (0), the units, then high to the end of the last read, at least 300 samples of it. */
	public static short[] wave(byte[] r, int read) {
		int units = (r.length + 1) / 2, body = units * 205;
		int lead = 100, rest = (lead + body) % read;
		if (rest < 50 || rest > read - 300) {
			lead += 400;
		}
		int total = ((lead + body) / read + 1) * read;
		short[] w = new short[total];
		Arrays.fill(w, lead + body, total, H);
		int at = lead;
		for (int u = 0; u < units; u++) {
			boolean last = 2 * u + 1 >= r.length;
			int bits = (r[2 * u] & 0xFF) | (last ? 0 : (r[2 * u + 1] & 0xFF) << 8) | (last ? 1 << 16 : 0);
			Arrays.fill(w, at, at + 20, L);
			Arrays.fill(w, at + 20, at + 35, H);
			at += 35;
			for (int b = 0; b < 17; b++, at += 10) {
				boolean one = (bits >> b & 1) != 0;
				Arrays.fill(w, at, at + 5, one ? H : L);
				Arrays.fill(w, at + 5, at + 10, one ? L : H);
			}
		}
		return w;
	}

	private static void pause(int ms) {
		try {
			Thread.sleep(Math.max(ms, 1));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
