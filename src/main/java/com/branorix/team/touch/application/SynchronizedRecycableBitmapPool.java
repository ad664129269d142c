/*
 * Decorates another pool so its four operations run under one private lock, which makes calls
 * through this wrapper mutually exclusive. Code that reaches the wrapped pool directly does not
 * take the lock.
 */
package com.branorix.team.touch.application;

public class SynchronizedRecycableBitmapPool implements RecycableBitmapPool {
	@SuppressWarnings("unused")
	private static final String TAG = SynchronizedRecycableBitmapPool.class
			.getName();
	private final RecycableBitmapPool recycableBitmapPool;
	/**
	 * Shared by all four methods, so a pop cannot interleave with an add or a release made through
	 * this wrapper.
	 */
	private final Object lock;
	
	public SynchronizedRecycableBitmapPool(RecycableBitmapPool recycableBitmapPool) {
		this.recycableBitmapPool = recycableBitmapPool;
		this.lock = new Object();
	}

	@Override
	public RecycableBitmap popRecycableBitmap(int newWidth, int newHeight) {
		synchronized(lock) {
			return recycableBitmapPool.popRecycableBitmap(newWidth, newHeight);
		}
	}

	@Override
	public boolean addRecycableBitmap(RecycableBitmap recycableBitmap) {
		synchronized(lock) {
			return recycableBitmapPool.addRecycableBitmap(recycableBitmap);
		}
	}

	@Override
	public void releaseMemory() {
		synchronized(lock) {
			 recycableBitmapPool.releaseMemory();
		}
	}

	@Override
	public void releaseBitmaps(int width, int height) {
		synchronized(lock) {
			recycableBitmapPool.releaseBitmaps(width, height);
		}
	}
}
