/*
 * Pairs an id and a code with a countdown: showDetails sets it, and each getNotShowCount call
 * decrements it and reports what is left, never below 0.
 */
package com.milera.ead.framework.advertisement.data;

public class DetailsInfo 
{
	public String mId = "";
	public String mCode = "";
	private int mCount = 0;
	
	public DetailsInfo()
	{
		
	}
	
	public DetailsInfo(String id, String code)
	{
		mId = id;
		mCode = code;
		mCount = 0;
	}
	
	public void showDetails(int count)
	{
		mCount = count;
	}
	
	public int getNotShowCount()
	{
		mCount = mCount - 1;
		return mCount < 0 ? 0 : mCount;
	}
}
