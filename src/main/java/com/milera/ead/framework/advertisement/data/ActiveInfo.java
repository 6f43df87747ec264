/*
 * Tracks one ad slot's rotation: activeAd sets a countdown and a size, getNextIndex cycles through
 * that size, and initTimer cancels any timer and clears the active flag.
 */
package com.milera.ead.framework.advertisement.data;

import com.elvalin.custom.utils.WaitTimer;

public class ActiveInfo 
{
	public int mInterval = 0;
	public int mCount = 0;
	public int mIndex = 0;
	public int mSize = 0;
	public WaitTimer mTimer = null;
	public boolean mActive = false;
	
	public void activeAd(int count)
	{
		mIndex = 0;
		mCount = count;
		mSize = count;
	}
	
	public int getNotActiveCount()
	{
		mCount = mCount - 1;
		return mCount < 0 ? 0 : mCount;
	}
	
	/**
	 * With size 3, successive calls return 0, 1, 2, 0; a size of 0 returns 0 and leaves the index
	 * alone.
	 */
	public int getNextIndex()
	{
		if(mSize == 0)
		{
			return 0;
		}
		
		int result = mIndex;
		mIndex = mIndex + 1;
		mIndex = mIndex % mSize;
		return result;
	}
	
	public int getSize()
	{
		return mSize;
	}
	
	public void initTimer()
	{
		if(mTimer != null)
		{
			mTimer.cancel();
		}
		mActive = false;
	}
	
	public boolean isActive()
	{
		return mActive;
	}
	
	public void setActive(boolean active)
	{
		mActive = active;
	}
}
