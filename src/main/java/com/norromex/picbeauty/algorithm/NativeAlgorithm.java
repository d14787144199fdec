/*
 * process rebuilds mOut from mOrig. It paints the stored acne discs over a copy, box-blurs that
 * copy, then for each colour byte mixes toward the blur, applies the whitening curve and adds the
 * tone shift. The spot list and last slider values persist between calls. As a result, adding or
 * undoing a spot replays every stored spot with the same settings.
 */
package com.norromex.picbeauty.algorithm;

import java.util.ArrayList;

/**
 * The beautifying engine, in plain Java. A picture is an ARGB_8888 buffer as
 * Bitmap.copyPixelsToBuffer gives it on a device: 4 bytes a pixel, R,G,B,A, rows mLineSize bytes
 * apart. Each pass starts again from the original. The editor may release the picture while a
 * pass runs on its worker thread: the calls take turns, and after releasePicture they do nothing.
 */
public class NativeAlgorithm {
	/** How far the smoothing blur reaches, in pixels each way. */
	static final int BLUR_RADIUS = 3;

	byte[] mOrig = null;
	byte[] mOut = null;
	int mW = 0;
	int mH = 0;
	int mLineSize = 0;
	ArrayList<int[]> mAcne = new ArrayList<int[]>();

	int mWhiten = 0;
	int mSmooth = 0;
	float mHue = 50;

	public synchronized void setPicture(byte[] data, int w, int h, int lineSize) {
		mOrig = data.clone();
		mOut = data.clone();
		mW = w;
		mH = h;
		mLineSize = lineSize;
		mAcne.clear();
	}

	/**
	 * Removes the acne spots, then smooths (0 leaves the picture, 100 gives the blur alone),
	 * whitens (0 leaves it; a curve that keeps 0 and 255) and shifts the tone (50 leaves it, above
	 * warms: more red, less blue; below cools). Alpha stays.
	 */
	public synchronized void process(int whiten, int smooth, float hue) {
		mWhiten = whiten;
		mSmooth = smooth;
		mHue = hue;
		// The values are stored even without a picture, so a later spot or undo reuses them.
		if (mOrig == null) {
			return;
		}
		byte[] src = mOrig.clone();
		for (int[] spot : mAcne) {
			removeSpot(src, spot[0], spot[1]);
		}
		byte[] blurred = smooth > 0 ? blur(src) : src;
		int[] curve = new int[256];
		for (int v = 0; v < 256; v++) {
			// Adds whiten/100 of v(255-v)/255. For whiten 100 and v 128: 128 + 1625600/25500 = 128
			// + 63 = 191. Values 0 and 255 map to themselves, and no entry exceeds 255.
			curve[v] = v + whiten * v * (255 - v) / 25500;
		}
		// Tone 100 gives round(50 * 0.6) = 30, added to red and taken from blue; tone 0 gives -30.
		int shift = Math.round((hue - 50) * 0.6f);
		byte[] out = src.clone();
		for (int y = 0; y < mH; y++) {
			// Only the first mW pixels of each row are written, so row padding past mW*4 keeps its
			// src bytes.
			for (int p = y * mLineSize; p < y * mLineSize + mW * 4; p += 4) {
				for (int c = 0; c < 3; c++) {
					int v = src[p + c] & 0xff;
					// The mix comes before the whitening curve. With the pixel at 100, the blur at
					// 140 and smooth 50, the index is 100 + 40*50/100 = 120.
					v = curve[v + ((blurred[p + c] & 0xff) - v) * smooth / 100];
					v += c == 0 ? shift : c == 2 ? -shift : 0;
					// Only the tone shift can leave 0..255 (for example 255 + 30), hence the
					// clamp.
					out[p + c] = (byte) Math.max(0, Math.min(255, v));
				}
			}
		}
		mOut = out;
	}

	/** Adds a spot at (x, y) in picture coordinates and processes again with the last values. */
	public synchronized void addAcneAndProcess(int x, int y) {
		mAcne.add(new int[] { x, y });
		process(mWhiten, mSmooth, mHue);
	}

	public synchronized void delLastAcneAndProcess() {
		if (!mAcne.isEmpty()) {
			mAcne.remove(mAcne.size() - 1);
		}
		process(mWhiten, mSmooth, mHue);
	}

	public synchronized void getPicture(byte[] data) {
		if (mOut != null) {
			System.arraycopy(mOut, 0, data, 0, Math.min(data.length, mOut.length));
		}
	}

	public synchronized void releasePicture() {
		mOrig = null;
		mOut = null;
		mAcne.clear();
	}

	/** Fills a small disc around (x, y) with the mean colour of the ring of skin just outside it. */
	void removeSpot(byte[] buf, int x, int y) {
		// The radius grows with the picture: 4 up to a 400-pixel long side, and 7 for 600
		// (600/80).
		int r = Math.max(4, Math.max(mW, mH) / 80);
		long[] sum = new long[3];
		int n = 0;
		// Pass 0 averages a two-pixel ring just outside the disc, and pass 1 fills the disc. Both
		// passes scan the same box, clipped to the picture, so near an edge only existing ring
		// pixels are sampled.
		for (int pass = 0; pass < 2; pass++) {
			for (int j = Math.max(0, y - r - 2); j <= Math.min(mH - 1, y + r + 2); j++) {
				for (int i = Math.max(0, x - r - 2); i <= Math.min(mW - 1, x + r + 2); i++) {
					int d = (i - x) * (i - x) + (j - y) * (j - y);
					int p = j * mLineSize + i * 4;
					for (int c = 0; c < 3; c++) {
						if (pass == 0 && d > r * r && d <= (r + 2) * (r + 2)) {
							sum[c] += buf[p + c] & 0xff;
							n += c == 0 ? 1 : 0;
						} else if (pass == 1 && d <= r * r && n > 0) {
							buf[p + c] = (byte) (sum[c] / n);
						}
					}
				}
			}
		}
	}

	/** Box-blurs the colour channels, one axis at a time. */
	byte[] blur(byte[] src) {
		// The clones keep the alpha bytes, which blurLines never writes.
		byte[] across = src.clone();
		byte[] out = src.clone();
		blurLines(src, across, 4, mLineSize, mW, mH);
		// The second pass runs down the columns: it swaps the pixel and line steps and reads the
		// horizontally blurred copy.
		blurLines(across, out, mLineSize, 4, mH, mW);
		return out;
	}

	void blurLines(byte[] src, byte[] dst, int step, int lineStep, int length, int lines) {
		for (int line = 0; line < lines; line++) {
			for (int c = 0; c < 3; c++) {
				int base = line * lineStep + c;
				for (int i = 0; i < length; i++) {
					// Near an edge the window is cut off and the mean uses fewer pixels; at i = 0
					// with radius 3, it averages 4 pixels.
					int from = Math.max(0, i - BLUR_RADIUS);
					int to = Math.min(length - 1, i + BLUR_RADIUS);
					int sum = 0;
					for (int k = from; k <= to; k++) {
						sum += src[base + k * step] & 0xff;
					}
					dst[base + i * step] = (byte) (sum / (to - from + 1));
				}
			}
		}
	}
}
