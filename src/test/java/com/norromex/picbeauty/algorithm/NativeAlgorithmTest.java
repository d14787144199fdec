/*
 * Checks NativeAlgorithm on a 40 by 30 R,G,B,A buffer with padded rows. It covers the setPicture,
 * process and getPicture cycle, what each of process's three arguments does, and spot removal with
 * undo and release.
 */
package com.norromex.picbeauty.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeAlgorithmTest {
	static final int W = 40;
	static final int H = 30;
	/** Rows carry 8 bytes of padding, as a bitmap's rows may. */
	static final int LINE = W * 4 + 8;

	/** An R,G,B,A picture whose pixel (x, y) has colour value(x, y) in each channel and alpha 100 + x. */
	static byte[] picture(java.util.function.IntBinaryOperator value) {
		byte[] data = new byte[LINE * H];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// Each row takes LINE = 40 * 4 + 8 = 168 bytes, so pixel (2, 1) starts at 168 + 8
				// = 176.
				int p = y * LINE + x * 4;
				data[p] = data[p + 1] = data[p + 2] = (byte) value.applyAsInt(x, y);
				data[p + 3] = (byte) (100 + x);
			}
		}
		return data;
	}

	static NativeAlgorithm engine(byte[] data) {
		NativeAlgorithm engine = new NativeAlgorithm();
		engine.setPicture(data, W, H, LINE);
		return engine;
	}

	static byte[] result(NativeAlgorithm engine) {
		byte[] out = new byte[LINE * H];
		engine.getPicture(out);
		return out;
	}

	static int at(byte[] data, int x, int y, int channel) {
		return data[y * LINE + x * 4 + channel] & 0xff;
	}

	@Test
	public void neutralSlidersLeaveThePictureAndNoSliderTouchesAlpha() {
		byte[] orig = picture((x, y) -> (x * 37 + y * 11) % 256);
		NativeAlgorithm engine = engine(orig);
		engine.process(0, 0, 50);
		assertArrayEquals(orig, result(engine));
		engine.process(100, 100, 90);
		byte[] out = result(engine);
		for (int x = 0; x < W; x++) {
			assertEquals(100 + x, at(out, x, 7, 3));
		}
	}

	@Test
	public void eachSliderMovesThePictureItsOwnWay() {
		// Columns 0 to 9 are black, 10 to 19 are at 128 and the rest are white. The first argument
		// lifts the middle band past 150 and leaves black and white as they are.
		NativeAlgorithm engine = engine(picture((x, y) -> x < 10 ? 0 : x < 20 ? 128 : 255));
		engine.process(100, 0, 50);
		byte[] out = result(engine);
		assertEquals(0, at(out, 5, 5, 0));
		assertTrue(at(out, 15, 5, 0) > 150);
		assertEquals(255, at(out, 25, 5, 0));

		// A checkerboard of 0 and 200: the gap between (10, 10) and (11, 10) shrinks at 50 and
		// shrinks more at 100.
		engine = engine(picture((x, y) -> (x + y) % 2 * 200));
		engine.process(0, 50, 50);
		int half = Math.abs(at(result(engine), 10, 10, 1) - at(result(engine), 11, 10, 1));
		engine.process(0, 100, 50);
		int full = Math.abs(at(result(engine), 10, 10, 1) - at(result(engine), 11, 10, 1));
		assertTrue(full < half && half < 200);

		// On flat grey 128, a third argument of 80 lifts red and lowers blue, 20 does the reverse,
		// and green stays at 128.
		engine = engine(picture((x, y) -> 128));
		engine.process(0, 0, 80);
		out = result(engine);
		assertTrue(at(out, 3, 3, 0) > 128 && at(out, 3, 3, 2) < 128);
		assertEquals(128, at(out, 3, 3, 1));
		engine.process(0, 0, 20);
		out = result(engine);
		assertTrue(at(out, 3, 3, 0) < 128 && at(out, 3, 3, 2) > 128);
	}

	@Test
	public void aSpotIsFilledFromTheSkinAroundItUndoBringsItBackAndReleaseEndsTheWork() {
		// A disc of radius 2 around (20, 15), 13 pixels at 40, on skin of 200.
		byte[] orig = picture((x, y) -> (x - 20) * (x - 20) + (y - 15) * (y - 15) <= 4 ? 40 : 200);
		NativeAlgorithm engine = engine(orig);
		engine.delLastAcneAndProcess();
		assertArrayEquals(orig, result(engine));
		engine.process(0, 0, 50);
		engine.addAcneAndProcess(20, 15);
		assertEquals(200, at(result(engine), 20, 15, 0));
		engine.process(100, 0, 50);
		engine.delLastAcneAndProcess();
		byte[] out = result(engine);
		// Undo works from the original: the spot reads under 100 again, while the skin at (0, 0)
		// keeps the first argument's lift past 200.
		assertTrue(at(out, 20, 15, 0) < 100 && at(out, 0, 0, 0) > 200);

		// After release these calls must return without failing; nothing else is checked.
		engine.releasePicture();
		engine.addAcneAndProcess(20, 15);
		engine.getPicture(out);
	}
}
