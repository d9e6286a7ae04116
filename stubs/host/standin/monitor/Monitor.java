/*
 * Stand-in monitor for runs and tests: the monitor that the app controls over Bluetooth LE is
 * outside hardware. This is its protocol side: it keeps a value per usage page:usage (and a fixed
 * range for each slider item), answers the request frames of com.garrolor.blemctrl (get, get
 * fixed, set in blocks, acks) and acts on save, reset and the power button. StandInMonitor plugs
 * it into the host.
 */
package standin.monitor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Monitor {

	/** Device error byte for a key the monitor does not have (the app sees 0x80000001). */
	static final byte UNSUPPORTED = 0x01;

	static final int SAVE = key(0xFF01, 0x00A0);
	static final int RESET = key(0xFF01, 0x00A1);
	static final int POWER = key(0xFF00, 0x00B8);
	/** The power button (what the widgets write): a press turns the monitor off when on, on when off. */
	static final int POWER_BUTTON = key(0xFF00, 0x000F);

	private final Map<Integer, byte[]> values = new HashMap<>();
	private final Map<Integer, int[]> ranges = new HashMap<>();
	/** Colour adjustment values as shipped: what reset brings back. */
	private final Map<Integer, byte[]> factory = new HashMap<>();
	private final Map<Integer, byte[]> saved = new HashMap<>();

	/** Reply blocks of a get still to send, one per ack. */
	private final LinkedList<byte[]> replyBlocks = new LinkedList<>();
	/** A set whose blocks are still coming. */
	private int setKey;
	private int setLength;
	private ByteArrayOutputStream setData;

	public Monitor(String serial, String productName) {
		values.put(key(0xFF00, 0x0035), String.format("%-8.8s%-16.16s", serial, productName).getBytes(StandardCharsets.US_ASCII));
		put(0xFF00, 0x00B8, 1);           // power on
		put(0xFF00, 0x00C9, 0);           // not in power save
		put(0x000C, 0x00E0, 20, 0);       // volume
		range(0x000C, 0x00E0, 8, 0, 30);
		put(0xFF01, 0x005F, 1);           // volume can be set
		put(0xFF01, 0x0048, 0x00, 0x03);  // input: DisplayPort
		put(0xFF00, 0x00F3, 1);           // colour mode USER2
		slider(0x0082, 0x0010, 49, 99);   // brightness
		slider(0x0082, 0x0012, 50, 100);  // contrast
		slider(0x0082, 0x0016, 100, 100); // gain R
		slider(0x0082, 0x0018, 100, 100); // gain G
		slider(0x0082, 0x001A, 100, 100); // gain B
		slider(0xFF00, 0x00B4, 50, 100);  // hue
		slider(0xFF00, 0x00B3, 50, 100);  // saturation
		slider(0xFF00, 0x0074, 50, 100);  // black level
		slider(0xFF01, 0x005C, 0, 10);    // saturation enhancer
		colour(0xFF01, 0x00DF, 0x64, 0x19);  // colour temperature 6500 K
		colour(0xFF01, 0x0046, 4);        // gamma (2.2)
		colour(0xFF01, 0x00AA, 2);        // smart resolution
		colour(0xFF01, 0x00AD, 3);        // smart insight
		colour(0xFF01, 0x00ED, 0, 1);     // blur reduction off, usable
		colour(0xFF01, 0x00E0, 1);        // contrast enhancer
		colour(0xFF01, 0x004A, 1, 0);     // overdrive
		// Monitor profile: tag, length, bytes (TLV), ending ff. 5a: input ports (DVI, DisplayPort,
		// HDMI1-3); 3b: colour temperature 4000-10000 K in 500 K steps plus Native, sRGB and User;
		// 2a: gamma steps 1.8/2.0/2.2/2.4; 3f: gamma sRGB, Paper, Power; 5d: saturation enhancer
		// follows smart insight.
		put(0xFF00, 0x00CE, 0x5a, 10, 0, 2, 0, 3, 0, 4, 1, 4, 2, 4,
				0x3b, 8, 0xa0, 0x0f, 0x10, 0x27, 0xf4, 0x01, 0x05, 0x40,
				0x2a, 4, 0x50, 0x05, 0, 0,
				0x3f, 4, 0, 0, 0x82, 0x02,
				0x5d, 1, 1, 0xff);
		// Mode profile: per colour mode tag, four bytes of button flags (bit n = item n). User
		// modes allow every item; the fixed modes brightness, contrast and reset only.
		ByteArrayOutputStream modes = new ByteArrayOutputStream();
		int[] tags = {0x03, 0x0b, 0x13, 0x1b, 0x23, 0x2b, 0x33, 0x3b, 0x43, 0x4b};
		for (int i = 0; i < tags.length; i++) {
			modes.writeBytes(i < 6 ? bytes(tags[i], 4, 0x7f, 0x08, 0x7f, 0x00) : bytes(tags[i], 4, 0x03, 0x08, 0, 0));
		}
		modes.write(0xff);
		values.put(key(0xFF00, 0x00F1), modes.toByteArray());
		// Mobile notification profile: notification categories supported; 03 animation patterns
		// (bits 0-1), 04 custom animation supported, 06 at most 10 apps.
		put(0xFF16, 0x0001, 0x01, 1, 0x01, 0x03, 2, 0x03, 0x00, 0x04, 1, 0x01, 0x06, 1, 0x0a, 0xff);
		// Notifications on; icon set index 0 (the user's set) and the ids of the user's and the
		// undefined-state set (bytes 4-7 of each 8); image write mode off; free area as shipped.
		put(0xFF16, 0x0002, 1);
		put(0xFF16, 0x000E, 0);
		values.put(key(0xFF16, 0x000F), new byte[16]);
		put(0xFF16, 0x0008, 0);
		values.put(key(0xFF02, 0x0050), new byte[16]);
	}

	static int key(int page, int usage) {
		return (page & 0xFFFF) << 16 | (usage & 0xFFFF);
	}

	private static byte[] bytes(int... data) {
		byte[] b = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			b[i] = (byte) data[i];
		}
		return b;
	}

	private void put(int page, int usage, int... data) {
		values.put(key(page, usage), bytes(data));
	}

	private void range(int page, int usage, int size, int min, int max) {
		ranges.put(key(page, usage), new int[]{size, 1, min, max});
	}

	private void slider(int page, int usage, int value, int max) {
		put(page, usage, value, 0);
		range(page, usage, 16, 0, max);
		factory.put(key(page, usage), values.get(key(page, usage)));
	}

	private void colour(int page, int usage, int... data) {
		put(page, usage, data);
		factory.put(key(page, usage), values.get(key(page, usage)));
	}

	/** The bytes held for page:usage, or null. */
	public synchronized byte[] get(int page, int usage) {
		byte[] value = values.get(key(page, usage));
		return value == null ? null : value.clone();
	}

	/** The bytes held for page:usage when the app last saved, or null. */
	public synchronized byte[] saved(int page, int usage) {
		byte[] value = saved.get(key(page, usage));
		return value == null ? null : value.clone();
	}

	/** The value held for page:usage, read as the app reads it (signed, little-endian). */
	public synchronized int value(int page, int usage) {
		byte[] v = values.get(key(page, usage));
		ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
		return v.length >= 4 ? b.getInt() : v.length >= 2 ? b.getShort() : v[0];
	}

	/** Changes a value as the monitor's own buttons would. */
	public synchronized void set(int page, int usage, int... data) {
		put(page, usage, data);
	}

	/** Takes one frame the app wrote and returns the frames the monitor notifies in answer. */
	public synchronized List<byte[]> receive(byte[] frame) {
		List<byte[]> out = new ArrayList<>();
		if (frame.length < 2) {
			return out;
		}
		if (frame[0] == (byte) 0xFF) {
			// The app's ack of a reply block: the next block goes out.
			if (frame[1] == 0 && !replyBlocks.isEmpty()) {
				out.add(replyBlocks.poll());
			}
			return out;
		}
		if (frame[0] != 0) {
			// A further block of a set.
			if (setData != null) {
				setData.write(frame, 1, frame.length - 1);
				out.add(endOfSetBlock());
			}
			return out;
		}
		if (frame.length < 8) {
			return out;
		}
		ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
		int key = entry(key(b.getShort(2), b.getShort(4)));
		switch (frame[1]) {
			case 1:
				replyBlocks.clear();
				byte[] value = key == CHECKSUM ? checksum() : values.containsKey(key) || (key & 0x8000) == 0 ? values.get(key) : emptyEntry(key);
				if (value == null) {
					out.add(bytes(0, UNSUPPORTED, 0, 0));
				} else {
					out.add(blocks(value));
				}
				break;
			case 3:
				int[] range = ranges.get(key);
				if (range == null) {
					out.add(bytes(0, UNSUPPORTED, 0, 0));
				} else {
					ByteBuffer r = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
					r.put((byte) 0).put((byte) 0).putShort((short) 16);
					for (int n : range) {
						r.putInt(n);
					}
					out.add(r.array());
				}
				break;
			case 2:
				setKey = key;
				setLength = b.getShort(6) & 0xFFFF;
				setData = new ByteArrayOutputStream();
				setData.write(frame, 8, frame.length - 8);
				out.add(endOfSetBlock());
				break;
			default:
				out.add(bytes(0, UNSUPPORTED, 0, 0));
				break;
		}
		return out;
	}

	/** Splits a get reply: block 0 carries 16 bytes, each later block 19; returns block 0. */
	private byte[] blocks(byte[] value) {
		int first = Math.min(16, value.length);
		ByteBuffer b0 = ByteBuffer.allocate(4 + first).order(ByteOrder.LITTLE_ENDIAN);
		b0.put((byte) 0).put((byte) 0).putShort((short) value.length).put(value, 0, first);
		int block = 1;
		for (int offset = first; offset < value.length; offset += 19, block++) {
			int n = Math.min(19, value.length - offset);
			byte[] frame = new byte[1 + n];
			frame[0] = (byte) block;
			System.arraycopy(value, offset, frame, 1, n);
			replyBlocks.add(frame);
		}
		return b0.array();
	}

	/** Acks a set block, or stores the value once all its bytes are in and ends the set. */
	private byte[] endOfSetBlock() {
		if (setData.size() < setLength) {
			return bytes(0xFF, 0);
		}
		byte[] data = Arrays.copyOf(setData.toByteArray(), setLength);
		setData = null;
		if (setKey == SAVE) {
			saved.clear();
			saved.putAll(values);
		} else if (setKey == RESET) {
			values.putAll(factory);
		} else if (setKey == POWER_BUTTON) {
			values.put(POWER, bytes(values.get(POWER)[0] == 0 ? 1 : 0));
		} else if (setKey == IMAGE) {
			byte[] slot = values.get(key(0xFF16, 0x0009));
			pages.computeIfAbsent((int) slot[1], k -> new TreeMap<>()).put(slot[0] & 0xFF, data);
		}
		values.put(setKey, data);
		return bytes(0, 0, 0, 0);
	}

	/**
	 * FF16 registers that hold a list: writing an index to the register before them selects the
	 * entry that the next get or set of them reads or writes (app ids, filters).
	 */
	private static final int[] LISTS = {0x0005, 0x0007};

	static final int IMAGE = key(0xFF16, 0x000A);
	static final int CHECKSUM = key(0xFF16, 0x0012);
	/** Icon images: per page (byte 1 of FF16:0009), the 512 bytes each slot (byte 0) took. */
	private final Map<Integer, TreeMap<Integer, byte[]>> pages = new HashMap<>();

	/** The checksum of the page FF16:0011 selects: MD5 of its slots in order. */
	private byte[] checksum() {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (byte[] slot : pages.getOrDefault((int) values.get(key(0xFF16, 0x0011))[0], new TreeMap<>()).values()) {
				md5.update(slot);
			}
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The key of the entry a list register's index selects, kept apart from the others; else key. */
	private int entry(int key) {
		for (int usage : LISTS) {
			byte[] index = values.get(key(0xFF16, usage - 1));
			if (key == key(0xFF16, usage) && index != null && index.length > 0) {
				return key | 0x8000 | (index[0] & 0x7F) << 8;
			}
		}
		return key;
	}

	/** An entry never written: the app id list ends with a zero id, the others read all FF. */
	private static byte[] emptyEntry(int key) {
		byte[] b = new byte[(key & 0xFF) == 0x05 ? 256 : 16];
		if ((key & 0xFF) != 0x05) {
			Arrays.fill(b, (byte) 0xFF);
		}
		return b;
	}

	/** Puts an entry of a list register (usage 0x0005 app ids, 0x0007 filters), as the monitor keeps them. */
	public synchronized void setEntry(int usage, int index, byte[] data) {
		values.put(key(0xFF16, usage) | 0x8000 | (index & 0x7F) << 8, data.clone());
	}

	/** The bytes held for an entry of a list register, or null. */
	public synchronized byte[] getEntry(int usage, int index) {
		byte[] value = values.get(key(0xFF16, usage) | 0x8000 | (index & 0x7F) << 8);
		return value == null ? null : value.clone();
	}

	/** Puts 512 bytes of an icon image page's slot, as a transfer before left them. */
	public synchronized void putImage(int page, int slot, byte[] data) {
		pages.computeIfAbsent(page, k -> new TreeMap<>()).put(slot, data.clone());
	}
}
