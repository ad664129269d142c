/*
 * Wraps a Bitmap with a count of outside users; the pool accepts it only while that count is zero.
 */
package com.branorix.team.touch.application;

import android.graphics.Bitmap;

public class RecycableBitmap {
	private Bitmap bitmap;

	/*
	 * Prevents a bitmap which may still be in use from being put into
	 * the pool
	 */
	private int outerReferenceCounter = 0;

	public RecycableBitmap(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Leaves the bitmap null; getByteCount would then throw, and the simple pool rejects it with
	 * IllegalArgumentException.
	 */
	public RecycableBitmap() {
		super();
	}

	public RecycableBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void incrementOuterReferenceCounter() {
		this.outerReferenceCounter++;
	}

	public void decrementOuterReferenceCounter() {
		this.outerReferenceCounter--;
	}

	public void forceUnlockBitmap() {
		this.outerReferenceCounter = 0;
	}

	public boolean isRecycable() {
		// Only exactly zero counts, so a count pushed negative by extra decrements also reads as
		// not recyclable.
		if (outerReferenceCounter == 0) {
			return true;
		} else {
			return false;
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getByteCount() {
		// Row stride times height: a 100×50 ARGB_8888 bitmap gives 400 × 50 = 20,000 bytes.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
