/*
 * Static entry point to bitmap pooling that picks one of three pools for each call from an Options
 * value. The synchronized pool wraps the simple pool, so both share one store. A bitmap added
 * through one route can be popped through the other, but only calls through the synchronized pool
 * take its lock. The dummy pool stands in below Honeycomb when the caller needs inBitmap, turning
 * pops into null and adds into false. releaseMemory and releaseBitmaps both act on the shared
 * store.
 */
package com.branorix.team.touch.application;

import android.graphics.Bitmap;
import android.os.Build;

public class BitmapCache {
	private static SimpleRecycableBitmapPool simpleRecycableBitmapPool = new SimpleRecycableBitmapPool();
	/**
	 * Wraps the same instance as simpleRecycableBitmapPool rather than a separate pool.
	 */
	private static SynchronizedRecycableBitmapPool synchronizedRecycableBitmapPool = new SynchronizedRecycableBitmapPool(
			simpleRecycableBitmapPool);
	private static DummyRecycableBitmapPool dummyRecycableBitmapPool = new DummyRecycableBitmapPool();

	private BitmapCache() {
	}

	public static RecycableBitmap popRecycableBitmap(int newWidth,
			int newHeight) {
		return popRecycableBitmap(newWidth, newHeight, Options.DEFAULT_OPTIONS);
	}

	/**
	 * The API check comes first, so Options with both flags set on an API 10 device gets the dummy
	 * pool, not the synchronized one.
	 */
	public static RecycableBitmap popRecycableBitmap(int newWidth,
			int newHeight, Options options) {

		/*
		 * BitmapFactory.Options.inBitmap is not available before API 11
		 */
		if (options.requireInBitmapFeature
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Below API 11 a pooled bitmap cannot be reused for decoding, so this branch never
			// hands out or keeps bitmaps.
			return dummyRecycableBitmapPool.popRecycableBitmap(newWidth,
					newHeight);
		} else if (options.synchronizeAccess == true) {
			return synchronizedRecycableBitmapPool.popRecycableBitmap(newWidth,
					newHeight);
		} else {
			return simpleRecycableBitmapPool.popRecycableBitmap(newWidth,
					newHeight);
		}
	}

	public static Bitmap popBitmap(int newWidth, int newHeight) {
		return popBitmap(newWidth, newHeight, Options.DEFAULT_OPTIONS);
	}

	public static Bitmap popBitmap(int newWidth, int newHeight, Options options) {
		RecycableBitmapPool recycableBitmapPool;

		if (options.requireInBitmapFeature
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			recycableBitmapPool = dummyRecycableBitmapPool;
		} else if (options.synchronizeAccess == true) {
			recycableBitmapPool = synchronizedRecycableBitmapPool;
		} else {
			recycableBitmapPool = simpleRecycableBitmapPool;
		}

		final RecycableBitmap recycableBitmap = recycableBitmapPool
				.popRecycableBitmap(newWidth, newHeight);
		// Unwraps to the raw Bitmap, passing on null when the chosen pool had nothing of that
		// size.
		return recycableBitmap == null ? null : recycableBitmap.getBitmap();
	}

	public static boolean addRecycableBitmap(RecycableBitmap recycableBitmap) {
		return addRecycableBitmap(recycableBitmap, Options.DEFAULT_OPTIONS);
	}

	public static boolean addRecycableBitmap(RecycableBitmap recycableBitmap,
			Options options) {
		if (options.requireInBitmapFeature
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return dummyRecycableBitmapPool.addRecycableBitmap(recycableBitmap);
		} else if (options.synchronizeAccess == true) {
			return synchronizedRecycableBitmapPool
					.addRecycableBitmap(recycableBitmap);
		} else {
			return simpleRecycableBitmapPool
					.addRecycableBitmap(recycableBitmap);
		}
	}

	public static boolean addBitmap(Bitmap bitmap) {
		// The new wrapper starts with a zero reference count, so the pool treats the bitmap as
		// recyclable.
		return addRecycableBitmap(new RecycableBitmap(bitmap));
	}

	public static boolean addBitmap(Bitmap bitmap, Options options) {
		return addRecycableBitmap(new RecycableBitmap(bitmap), options);
	}

	public static void releaseMemory() {
		// Both calls reach the same underlying store; the first one goes through the lock.
		synchronizedRecycableBitmapPool.releaseMemory();
		simpleRecycableBitmapPool.releaseMemory();
	}
	
	public static void releaseBitmaps(int width, int height) {
		synchronizedRecycableBitmapPool.releaseBitmaps(width, height);
		simpleRecycableBitmapPool.releaseBitmaps(width, height);
	}

	public static class Options {
		/**
		 * A shared mutable instance: its setters would change the defaults for every call that
		 * omits Options.
		 */
		final public static Options DEFAULT_OPTIONS = new Options();
		private boolean synchronizeAccess = false;
		private boolean requireInBitmapFeature = false;

		public Options() {
		}

		private Options(Builder builder) {
			this.synchronizeAccess = builder.synchronizeAccess;
			this.requireInBitmapFeature = builder.requireInBitmapFeature;
		}

		public boolean isSynchronizeAccess() {
			return synchronizeAccess;
		}

		public void setSynchronizeAccess(boolean synchronizeAccess) {
			this.synchronizeAccess = synchronizeAccess;
		}

		public boolean isRequireInBitmapFeature() {
			return requireInBitmapFeature;
		}

		public void setRequireInBitmapFeature(boolean requireInBitmapFeature) {
			this.requireInBitmapFeature = requireInBitmapFeature;
		}

		/**
		 * Builder flags can only be switched on, and build copies them into a new Options; new
		 * Builder().synchronizeAccess().build() routes to the synchronized pool.
		 */
		public static class Builder {
			private boolean synchronizeAccess = false;
			private boolean requireInBitmapFeature = false;

			public Builder synchronizeAccess() {
				this.synchronizeAccess = true;
				return this;
			}

			public Builder requireInBitmapFeature() {
				this.requireInBitmapFeature = true;
				return this;
			}

			public Options build() {
				return new Options(this);
			}
		}
	}
}
