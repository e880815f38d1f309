// Stand-in for the native audio fingerprint library (extractor, reference database, predator) behind the
// com.nortaren.ears wrappers, which can't be had: a simple working engine that the Robolectric shadows here
// call, and that the film and content stand-ins use to make .fpr files. Like the library, it refuses to work
// without a licence: the shadows' licensed calls throw LicenseException. Nothing in the app can give it one
// (ShadowLicense refuses every registration); tests turn it on by their own call to setLicensed.
package com.nortaren.ears.stub;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.predator.Hypothesis;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class EarsEngine {
	/** Frame length (granularity) in ms. */
	public static final int FRAME_MS = 20;
	private static final int MAGIC = 0x45465052, FORMAT = 1, BANDS = 33;
	/** Mean square below which a frame counts as silence (RMS about 10 of 32768). */
	private static final double SILENCE = 100;
	/** Offsets (ms) of a hypothesis and a match that still agree. */
	private static final long OFFSET_TOLERANCE = 100;

	private static final Map<Long, Object> handles = new HashMap<Long, Object>();
	private static long nextHandle = 1;
	private static volatile boolean licensed;

	/** Turns the engine's licence on or off. Only tests call it, to begin behind the licence check. */
	public static void setLicensed(boolean on) {
		licensed = on;
	}

	/** The native library's answer to a licensed call while it has no licence. */
	static void checkLicence() throws LicenseException {
		if (!licensed)
			throw new LicenseException("no ears licence: the engine is not licensed");
	}

	/** Keeps an object under a new handle. */
	public static synchronized long put(Object o) {
		handles.put(nextHandle, o);
		return nextHandle++;
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> T get(long handle) {
		return (T) handles.get(handle);
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> T remove(long handle) {
		return (T) handles.remove(handle);
	}

	/** Mono 16-bit PCM -> the bytes of a .fpr file (the Signature format). */
	public static byte[] fingerprintFile(short[] pcm, int sampleRate, String id) {
		Fp fp = new Fp(id, 0);
		Xtr x = new Xtr(sampleRate, 1);
		x.target = fp;
		x.push(pcm);
		return fp.toBytes();
	}

	/** Deterministic audio, distinct per seed: random notes and noise bursts changing every 100-300 ms. */
	public static short[] synthAudio(long seed, int sampleRate, int seconds) {
		Random r = new Random(seed * 0x9E3779B97F4A7C15L + 12345);
		int len = sampleRate * seconds;
		double[] buf = new double[len];
		for (int pos = 0; pos < len; ) {
			int seg = sampleRate * (100 + r.nextInt(201)) / 1000;
			double level = 0.3 + r.nextDouble();
			for (int t = 1 + r.nextInt(3); t > 0; t--) {
				double w = 2 * Math.PI * 200 * Math.pow(15, r.nextDouble()) / sampleRate, c = 2 * Math.cos(w);
				double amp = level * (0.2 + r.nextDouble()), decay = Math.exp(-(3 + 20 * r.nextDouble()) / sampleRate);
				double s0 = 0, s1 = -Math.sin(w);
				for (int i = 0; i < seg * 3 / 2 && pos + i < len; i++) {
					double s = c * s0 - s1;
					s1 = s0;
					s0 = s;
					buf[pos + i] += amp * Math.min(1, i / (sampleRate * 0.005)) * s1;
					amp *= decay;
				}
			}
			double a = 0.2 + 0.75 * r.nextDouble(), noise = level * (r.nextInt(3) == 0 ? 0.6 : 0.08), y = 0;
			double decay = Math.exp(-(5 + 30 * r.nextDouble()) / sampleRate);
			for (int i = 0; i < seg && pos + i < len; i++) {
				y = a * y + (1 - a) * (r.nextDouble() * 2 - 1);
				buf[pos + i] += noise * y;
				noise *= decay;
			}
			pos += seg;
		}
		short[] out = new short[len];
		for (int i = 0; i < len; i++)
			out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(buf[i] * 6000)));
		return out;
	}

	/** A fingerprint: id, one 32-bit vector per frame, the duration it is full at. */
	public static class Fp {
		String id;
		final int hint;
		int frameMs = FRAME_MS, count;
		int[] frames = new int[0];

		public Fp(String id, int durationHint) {
			this.id = id;
			this.hint = durationHint;
		}

		synchronized void add(int f) {
			if (count == frames.length)
				frames = Arrays.copyOf(frames, count * 2 + 16);
			frames[count++] = f;
		}

		public synchronized void reset() {
			count = 0;
		}

		public synchronized int duration() {
			return count * frameMs;
		}

		public synchronized boolean full() {
			return count > 0 && duration() >= hint;
		}

		public synchronized String id() {
			return id;
		}

		public synchronized String id(String name) {
			return id = name;
		}

		public synchronized String computeId() {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				for (int i = 0; i < count; i++)
					md.update(ByteBuffer.allocate(4).putInt(frames[i]).array());
				StringBuilder sb = new StringBuilder();
				for (byte b : md.digest())
					sb.append(String.format("%02x", b));
				return sb.toString();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public synchronized String idFromContent() {
			return id = computeId();
		}

		synchronized int[] snapshot() {
			return Arrays.copyOf(frames, count);
		}

		/** Signature format: magic, version, id (UTF-8, length first), frame ms, frame count, frames. */
		public synchronized byte[] toBytes() {
			byte[] name = (id == null ? "" : id).getBytes(StandardCharsets.UTF_8);
			ByteBuffer b = ByteBuffer.allocate(18 + name.length + 4 * count);
			b.putInt(MAGIC).putShort((short) FORMAT).putInt(name.length).put(name).putInt(frameMs).putInt(count);
			for (int i = 0; i < count; i++)
				b.putInt(frames[i]);
			return b.array();
		}

		/** Reads the Signature format from the whole buffer (index 0 to its capacity); null if it isn't one. */
		public static Fp parse(ByteBuffer buf) {
			ByteBuffer b = buf.duplicate();
			b.clear();
			try {
				if (b.getInt() != MAGIC || b.getShort() != FORMAT)
					return null;
				byte[] name = new byte[b.getInt()];
				b.get(name);
				Fp fp = new Fp(new String(name, StandardCharsets.UTF_8), 0);
				fp.frameMs = b.getInt();
				int n = b.getInt();
				if (fp.frameMs <= 0 || n < 0 || n > b.remaining() / 4)
					return null;
				fp.frames = new int[n];
				for (int i = 0; i < n; i++)
					fp.frames[i] = b.getInt();
				fp.count = n;
				return fp;
			} catch (RuntimeException e) {
				return null;
			}
		}
	}

	/**
	 * The extractor: PCM mixed to mono and decimated to about 8 kHz; every FRAME_MS (counted in input samples)
	 * a frame is taken from the last window of about 0.2-0.25 s: energies of 33 bands between 300 and 3000 Hz give
	 * 32 bits, bit m = 1 when (E[m] - E[m+1]) grew against the previous frame. Silence and frames without a full
	 * window give 0 (scored at chance).
	 */
	public static class Xtr {
		final int rate, channels, dec, n;
		final int[] edges = new int[BANDS + 1];
		final double[] ring, re, im, cos, sin, win;
		double[] prev;
		Fp target;
		long mono, decCount, frame;
		int chanIdx, decIdx, head;
		double chanSum, decSum;

		public Xtr(int rate, int channels) {
			this.rate = rate;
			this.channels = Math.max(1, channels);
			dec = Math.max(1, rate / 8000);
			double eff = (double) rate / dec;
			n = Integer.highestOneBit((int) (eff * 0.3));
			ring = new double[n];
			re = new double[n];
			im = new double[n];
			cos = new double[n / 2];
			sin = new double[n / 2];
			win = new double[n];
			for (int i = 0; i < n / 2; i++) {
				cos[i] = Math.cos(2 * Math.PI * i / n);
				sin[i] = Math.sin(2 * Math.PI * i / n);
			}
			for (int i = 0; i < n; i++)
				win[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / n);
			for (int i = 0; i <= BANDS; i++) {
				edges[i] = (int) Math.round(300 * Math.pow(10, (double) i / BANDS) * n / eff);
				if (i > 0 && edges[i] <= edges[i - 1])
					edges[i] = edges[i - 1] + 1;
			}
		}

		public synchronized int granularity() {
			return FRAME_MS;
		}

		public synchronized void reset() {
			mono = decCount = frame = 0;
			chanIdx = decIdx = head = 0;
			chanSum = decSum = 0;
			prev = null;
		}

		public synchronized void assign(Fp fp) {
			target = fp;
		}

		public synchronized int push(short[] in) {
			for (short s : in) {
				chanSum += s;
				if (++chanIdx < channels)
					continue;
				decSum += chanSum / channels;
				chanSum = 0;
				chanIdx = 0;
				if (++decIdx == dec) {
					ring[head] = decSum / dec;
					head = (head + 1) % n;
					decCount++;
					decSum = 0;
					decIdx = 0;
				}
				if (++mono * 1000 >= (frame + 1) * rate * FRAME_MS) {
					frame++;
					int f = frameBits();
					if (target != null)
						target.add(f);
				}
			}
			return target == null ? -1 : 0;
		}

		private int frameBits() {
			if (decCount < n)
				return 0;
			double power = 0;
			for (int i = 0; i < n; i++) {
				double v = ring[(head + i) % n];
				power += v * v;
				re[i] = v * win[i];
				im[i] = 0;
			}
			if (power / n < SILENCE) {
				prev = null;
				return 0;
			}
			fft();
			double[] e = new double[BANDS];
			for (int m = 0; m < BANDS; m++)
				for (int k = edges[m]; k < edges[m + 1] && k < n / 2; k++)
					e[m] += re[k] * re[k] + im[k] * im[k];
			int bits = 0;
			for (int m = 0; m < BANDS - 1; m++) {
				double d = e[m] - e[m + 1] - (prev == null ? 0 : prev[m] - prev[m + 1]);
				if (d > 0)
					bits |= 1 << m;
			}
			prev = e;
			return bits;
		}

		private void fft() {
			for (int i = 1, j = 0; i < n; i++) {
				int bit = n >> 1;
				for (; (j & bit) != 0; bit >>= 1)
					j ^= bit;
				j ^= bit;
				if (i < j) {
					double t = re[i];
					re[i] = re[j];
					re[j] = t;
				}
			}
			for (int len = 2; len <= n; len <<= 1)
				for (int i = 0, step = n / len; i < n; i += len)
					for (int k = 0; k < len / 2; k++) {
						double wr = cos[k * step], wi = -sin[k * step];
						int a = i + k, b = a + len / 2;
						double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
						re[b] = re[a] - xr;
						im[b] = im[a] - xi;
						re[a] += xr;
						im[a] += xi;
					}
		}
	}

	/** The reference database. Modes: 0 insert, 1 replace (same id), 2 append (to the same id). */
	public static class Db {
		final int max;
		final List<Fp> refs = new ArrayList<Fp>();

		public Db(int maxcount) {
			max = maxcount;
		}

		private int indexOf(String id) {
			for (int i = 0; i < refs.size(); i++)
				if (refs.get(i).id.equals(id))
					return i;
			return -1;
		}

		public synchronized int add(Fp fp, int mode) {
			if (fp.id == null)
				return -1;
			int i = indexOf(fp.id);
			if (i >= 0 && mode == 0)
				return -2;
			if (i >= 0 && mode == 1)
				refs.set(i, fp);
			else if (i >= 0)
				for (int f : fp.snapshot())
					refs.get(i).add(f);
			else if (refs.size() >= max)
				return -3;
			else
				refs.add(fp);
			return 0;
		}

		public synchronized int remove(String id) {
			int i = indexOf(id);
			if (i < 0)
				return -1;
			refs.remove(i);
			return 0;
		}

		public synchronized int count() {
			return refs.size();
		}

		public synchronized void reset() {
			refs.clear();
		}

		/**
		 * Slides the query over each reference; the best offset's share of agreeing bits (frames of silence
		 * count half) gives the confidence, 0 at chance up to 100; timestamp: reference ms at the query's end.
		 */
		public synchronized List<IdentifyResult> search(Fp query, int maxNbResults) {
			int[] q = query.snapshot();
			List<IdentifyResult> res = new ArrayList<IdentifyResult>();
			for (Fp ref : refs) {
				int[] r = ref.snapshot();
				if (q.length == 0 || q.length > r.length || ref.frameMs != query.frameMs)
					continue;
				int best = -1, bestOff = 0;
				for (int o = 0; o + q.length <= r.length; o++) {
					int agree = 0;
					for (int k = 0; k < q.length; k++)
						agree += q[k] == 0 || r[o + k] == 0 ? 16 : 32 - Integer.bitCount(q[k] ^ r[o + k]);
					if (agree > best) {
						best = agree;
						bestOff = o;
					}
				}
				int conf = (int) Math.round((2.0 * best / (32.0 * q.length) - 1) * 100);
				if (conf > 0)
					res.add(new IdentifyResult(ref.id, (short) conf, (long) (bestOff + q.length) * ref.frameMs));
			}
			Collections.sort(res, new Comparator<IdentifyResult>() {
				public int compare(IdentifyResult a, IdentifyResult b) {
					return b.getConfidence() - a.getConfidence();
				}
			});
			return res.subList(0, Math.min(Math.max(maxNbResults, 0), res.size()));
		}
	}

	/**
	 * The predator: hypotheses (id, offset film ms - query ms) made by matches of at least minConfidence,
	 * confirmed by later matches with the same id and offset, dropped after more than threshold calls unconfirmed.
	 */
	public static class Pred {
		final long threshold;
		final int minConfidence;
		final List<Hyp> hyps = new ArrayList<Hyp>();
		long queryEnd;

		static class Hyp {
			String id;
			long offset;
			short confidence;
			long missed;
		}

		public Pred(long threshold, int minConfidence) {
			this.threshold = threshold;
			this.minConfidence = minConfidence;
		}

		public synchronized int predict(long qryPos, int qryDuration) {
			queryEnd = qryPos + qryDuration;
			for (Hyp h : hyps)
				h.missed++;
			return hyps.size();
		}

		public synchronized int update(List<IdentifyResult> matches) {
			for (IdentifyResult m : matches) {
				if (m.getConfidence() < minConfidence)
					continue;
				long offset = m.getTimestamp() - queryEnd;
				Hyp h = null;
				for (Hyp o : hyps)
					if (o.id.equals(m.getId()) && Math.abs(o.offset - offset) <= OFFSET_TOLERANCE)
						h = o;
				if (h == null) {
					h = new Hyp();
					h.id = m.getId();
					hyps.add(h);
				}
				h.offset = offset;
				h.confidence = m.getConfidence();
				h.missed = 0;
			}
			return hyps.size();
		}

		/** Drops the hypotheses unconfirmed for more than threshold calls; gives the number of active ones. */
		public synchronized int validate() {
			for (Iterator<Hyp> it = hyps.iterator(); it.hasNext(); )
				if (it.next().missed > threshold)
					it.remove();
			return peek(1).size();
		}

		/** which: 0 all, 1 active (confirmed by the latest update), 2 idle; best first. */
		public synchronized List<Hypothesis> peek(int which) {
			List<Hyp> sel = new ArrayList<Hyp>();
			for (Hyp h : hyps)
				if (which == 0 || (h.missed == 0) == (which == 1))
					sel.add(h);
			Collections.sort(sel, new Comparator<Hyp>() {
				public int compare(Hyp a, Hyp b) {
					return b.confidence - a.confidence;
				}
			});
			List<Hypothesis> out = new ArrayList<Hypothesis>();
			for (Hyp h : sel)
				out.add(new Hypothesis(h.id, h.confidence, queryEnd + h.offset));
			return out;
		}

		/** Film position (ms) at the latest query's end after the best hypothesis, -1 without one. */
		public synchronized long position() {
			List<Hypothesis> all = peek(0);
			return all.isEmpty() ? -1 : all.get(0).getRefStop();
		}

		public synchronized void reset() {
			hyps.clear();
			queryEnd = 0;
		}
	}
}
