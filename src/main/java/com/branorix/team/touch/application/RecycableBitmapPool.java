package com.branorix.team.touch.application;

public interface RecycableBitmapPool {

	/**
	 * pops recycable bitmap of specified width and height
	 */
	public RecycableBitmap popRecycableBitmap(int newWidth, int newHeight);
	
	/**
	 * Returns true only if the pool kept the bitmap.
	 */
	public boolean addRecycableBitmap(RecycableBitmap recycableBitmap);
	
	public void releaseMemory();
	
	public void releaseBitmaps(int width, int height);

}
