/*
 * Stand-in for a card in the audio-jack reader (tests only), replacing the IC card itself:
 * answers the reader's command (the bare command, LEN first, without the frame check) with the
 * bare reply.
 *
 * Models: 102 = 160 bytes, common 22 (FZ 0..1, IZ 2..9, SC 10..11, SCAC 12..13, CPZ 14..21) ‖
 * area one 70 ‖ area two 68, class FF A5 (INS x0 FZ, x1 IZ, x2 CPZ, x4 area one, x5 area two,
 * x6 common; 1x read, 2x write after 30 verified the SC, 40 changes it); 4442 = 256 bytes and a
 * 3-byte PSC, class FF A4 (30 read, 33 verify, 38 write and 39 change after 33); AT24C = 128
 * bytes, class FF A6 (30 read, 38 write); CPU = the 57-byte record of row 45601, class 00 F8
 * (01 read, 02 init with gas and terminal, 03 loads the gas of the last init; no MAC check).
 * Reads take P1 as offset and P2 as length; writes write what the command carries. A reset
 * (00 04 37) answers the reset answer of the model and locks the card again; the reader query
 * 00 F9 03 answers AA AA. Anything refused answers 6A 80, an unknown command 6D 00.
 */
package com.syrerel.host;

import com.cdqckj.pwd.ReadPassWord;

import java.security.SecureRandom;
import java.util.Arrays;

public class SimCard {
	public static final int C102 = 102, C4442 = 4442, AT24C = 24, CPU = 456;
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final SecureRandom random = new SecureRandom();

	public final int type;
	public final byte[] mem;
	public byte[] key;
	private boolean open;
	private int pending = -1;

	private SimCard(int type, byte[] mem, byte[] key) {
		this.type = type;
		this.mem = mem;
		this.key = key;
	}

	/** A 4442 card, byte i = i. */
	public static SimCard card4442(String psc) {
		return new SimCard(C4442, pattern(256), hex(psc));
	}

	public static SimCard at24c() {
		return new SimCard(AT24C, pattern(128), null);
	}

	/** A 102 card, byte i = i, with its IZ and CPZ; a null SC is the ReadPassWord code of them. */
	public static SimCard card102(String iz, String cpz, String sc) {
		byte[] m = pattern(160);
		System.arraycopy(hex(iz), 0, m, 2, 8);
		System.arraycopy(hex(cpz), 0, m, 14, 8);
		SimCard c = new SimCard(C102, m, sc == null ? null : hex(sc));
		if (sc == null) {
			byte[] pw = new byte[6];
			ReadPassWord.ReadPassWord(iz + "FFFFFFFF" + cpz, pw);
			c.key = new byte[] { pw[0], pw[1] };
		}
		System.arraycopy(c.key, 0, m, 10, 2);
		return c;
	}

	/** An empty writable CPU card: number, type 12, gasRandom, quY, fenS, balance 0, and 16 random bytes drawn anew at each read. */
	public static SimCard cpu() {
		return new SimCard(CPU, hex("1234567890000002" + "12" + "B1B2B3B4B5B6B7B8B9BABBBC"
				+ "5100000000000002" + "0000000000000002" + "00000000"
				+ "00000000000000000000000000000000"), null);
	}

	public int balance() {
		return ((mem[37] & 0xFF) << 24) | ((mem[38] & 0xFF) << 16) | ((mem[39] & 0xFF) << 8)
				| (mem[40] & 0xFF);
	}

	public byte[] answer(byte[] c) {
		if (c.length == 3 && c[2] == 0x37) {
			open = false;
			pending = -1;
			return type == CPU ? hex("3B6A0000123456789ABCDE")
					: new byte[] { 0x3B, 0x63, 0x00, 0x00, 0x51, 0x00,
							(byte) (type == C102 ? 2 : type == C4442 ? 1 : 3) };
		}
		if (c.length < 7) {
			return hex("6700");
		}
		int cla = ((c[2] & 0xFF) << 8) | (c[3] & 0xFF), ins = c[4] & 0xFF, p1 = c[5] & 0xFF,
				p2 = c[6] & 0xFF;
		byte[] d = Arrays.copyOfRange(c, 7, c.length);
		if (cla == 0x00F9 && ins == 0x03) {
			return new byte[] { (byte) 0xAA, (byte) 0xAA };
		}
		if (cla == 0xFFA5 && type == C102) {
			int zone = new int[] { 0, 2, 14, -1, 22, 92, 0 }[Math.min(ins & 0x0F, 6)];
			if (ins == 0x30) {
				open = Arrays.equals(d, key);
				return open ? OK : hex("6A80");
			}
			if (ins == 0x40 && open && d.length == 2) {
				key = d;
				System.arraycopy(d, 0, mem, 10, 2);
				return OK;
			}
			if ((ins & 0xF0) == 0x10 && zone >= 0) {
				return read(zone + p1, p2);
			}
			if ((ins & 0xF0) == 0x20 && zone >= 0 && open) {
				return write(zone + p1, d);
			}
			return hex("6A80");
		}
		if ((cla == 0xFFA4 && type == C4442) || (cla == 0xFFA6 && type == AT24C)) {
			switch (ins) {
			case 0x30:
				return read(p1, p2);
			case 0x33:
				open = Arrays.equals(d, key);
				return open ? OK : hex("6A80");
			case 0x38:
				return open || type == AT24C ? write(p1, d) : hex("6A80");
			case 0x39:
				if (open && d.length == 3) {
					key = d;
					return OK;
				}
			}
			return hex("6A80");
		}
		if (cla == 0x00F8 && type == CPU) {
			if (ins == 0x01) {
				byte[] drawn = new byte[16];
				random.nextBytes(drawn);
				System.arraycopy(drawn, 0, mem, 41, 16);
				return join(mem, OK);
			}
			if (ins == 0x02 && d.length == 10 && mem[8] == 0x12 && balance() == 0) {
				pending = ((d[0] & 0xFF) << 24) | ((d[1] & 0xFF) << 16) | ((d[2] & 0xFF) << 8)
						| (d[3] & 0xFF);
				byte[] a = new byte[16];
				for (int i = 0; i < a.length; i++) {
					a[i] = (byte) (mem[9 + i % 12] ^ d[i % 10]);
				}
				return join(a, OK);
			}
			if (ins == 0x03 && pending >= 0 && d.length == 39) {
				mem[37] = (byte) (pending >> 24);
				mem[38] = (byte) (pending >> 16);
				mem[39] = (byte) (pending >> 8);
				mem[40] = (byte) pending;
				mem[20]++;
				pending = -1;
				return OK;
			}
			return hex("6A80");
		}
		return hex("6D00");
	}

	private byte[] read(int off, int len) {
		return off + len > mem.length ? hex("6A80") : join(Arrays.copyOfRange(mem, off, off + len), OK);
	}

	private byte[] write(int off, byte[] d) {
		if (off + d.length > mem.length) {
			return hex("6A80");
		}
		System.arraycopy(d, 0, mem, off, d.length);
		return OK;
	}

	static byte[] join(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static byte[] pattern(int len) {
		byte[] m = new byte[len];
		for (int i = 0; i < len; i++) {
			m[i] = (byte) i;
		}
		return m;
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static String hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}
}
