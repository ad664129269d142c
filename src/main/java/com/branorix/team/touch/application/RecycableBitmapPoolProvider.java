/*
 * Supplies a RecycableBitmapPool to code that needs one.
 */
package com.branorix.team.touch.application;

public interface RecycableBitmapPoolProvider {
	public RecycableBitmapPool getRecycableBitmapPool();
}
