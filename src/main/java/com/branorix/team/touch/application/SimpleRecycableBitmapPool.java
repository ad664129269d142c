/*
 * Keeps reusable bitmaps in one stack per width and height, within a byte budget of a sixteenth of
 * the heap limit. Adding pushes onto the stack for the bitmap's own size and grows currentSize.
 * Popping takes the most recently added bitmap of the requested size and shrinks currentSize. No
 * access is locked.
 */
package com.branorix.team.touch.application;

import android.util.Pair;

import java.util.HashMap;
import java.util.Stack;

/**
 *         Simple RecycableBitmap pool keyed by bitmap size. Not thread
 *         safe.
 * 
 */
public class SimpleRecycableBitmapPool implements RecycableBitmapPool {

	@SuppressWarnings("unused")
	private static final String TAG = SimpleRecycableBitmapPool.class
			.getName();

	private HashMap<Pair<Integer, Integer>, Stack<RecycableBitmap>> bitmapMap;
	private final long poolSize;
	private long currentSize;

	public SimpleRecycableBitmapPool() {
		bitmapMap = new HashMap<Pair<Integer, Integer>, Stack<RecycableBitmap>>();
		// Example: a 64 MB heap limit gives 67,108,864 / 16 = 4,194,304 bytes.
		poolSize = (int) Runtime.getRuntime().maxMemory() / 16;
		currentSize = 0;
	}

	@Override
	public RecycableBitmap popRecycableBitmap(int newWidth, int newHeight) {
		// android.util.Pair compares by contents, so this fresh key finds the stack built by an
		// earlier add.
		final Pair<Integer, Integer> bitmapSize = new Pair<Integer, Integer>(
				newWidth, newHeight);
		RecycableBitmap recycableBitmap = null;
		if (bitmapMap.containsKey(bitmapSize)
				&& bitmapMap.get(bitmapSize).size() > 0) {
			recycableBitmap = bitmapMap.get(bitmapSize).pop();
			currentSize -= recycableBitmap.getByteCount();
		}
		return recycableBitmap;
	}

	@Override
	public boolean addRecycableBitmap(RecycableBitmap recycableBitmap) {
		boolean bitmapAdded = false;
		if (recycableBitmap.getBitmap() == null) {
			throw new IllegalArgumentException(
					"Cannot add null bitmap to the pool");
		}
		// The budget check runs before the recyclable and mutable checks, so a full pool returns
		// false even for a bitmap that would otherwise throw. With 4,180,000 bytes held and a
		// 4,194,304 budget, a 20,000-byte bitmap is refused.
		if (currentSize + recycableBitmap.getByteCount() > poolSize) {
			bitmapAdded = false;
		} else {
			if (recycableBitmap.isRecycable() == false) {
				throw new RuntimeException(
						"Cannot add non recycable bitmap to the pool");
			}
			// Only mutable bitmaps can serve as inBitmap targets for decoding.
			if (recycableBitmap.getBitmap().isMutable() == false) {
				throw new RuntimeException(
						"Cannot add immutable bitmap to the pool");
			}
			final int width = recycableBitmap.getBitmap().getWidth();
			final int height = recycableBitmap.getBitmap().getHeight();
			final Pair<Integer, Integer> bitmapSize = new Pair<Integer, Integer>(
					width, height);
			if (bitmapMap.containsKey(bitmapSize) == false) {
				bitmapMap.put(bitmapSize, new Stack<RecycableBitmap>());
			}
			bitmapMap.get(bitmapSize).add(recycableBitmap);
			currentSize += recycableBitmap.getByteCount();
			bitmapAdded = true;
		}
		return bitmapAdded;
	}

	@Override
	public void releaseMemory() {
		// Drops the references without calling recycle, unlike releaseBitmaps.
		bitmapMap.clear();
		currentSize = 0;
	}

	@Override
	public void releaseBitmaps(int width, int height) {
		final Pair<Integer, Integer> bitmapSize = new Pair<Integer, Integer>(
				width, height);
		if (bitmapMap.containsKey(bitmapSize)) {
			final Stack<RecycableBitmap> list = bitmapMap.get(bitmapSize);
			// Each bitmap is recycled after removal, so it cannot be drawn afterwards; the emptied
			// stack stays in the map.
			while(list.isEmpty() == false) {
				final RecycableBitmap recycableBitmap = list.pop();
				currentSize -= recycableBitmap.getByteCount();
				recycableBitmap.getBitmap().recycle();
			}
		}
	}
}
