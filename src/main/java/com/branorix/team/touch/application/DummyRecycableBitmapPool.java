/*
 * No-op pool: pops always return null and adds always return false, so callers must allocate and
 * keep bitmaps themselves.
 */
package com.branorix.team.touch.application;

public class DummyRecycableBitmapPool implements RecycableBitmapPool {
	
	@Override
	public RecycableBitmap popRecycableBitmap(int newWidth, int newHeight) {
		return null;
	}
	@Override
	public boolean addRecycableBitmap(RecycableBitmap recycableBitmap) {
		return false;
	}
	@Override
	public void releaseMemory() {
	
	}
	
	@Override
	public void releaseBitmaps(int newWidth, int newHeight) {
	}
}
