/*
 * Holds total and style strings and a list of strings; the list starts empty and can be reached
 * only through getAds, which returns the live list for callers to fill.
 */
package com.milera.ead.framework.advertisement.data;

import java.util.ArrayList;

public class AdvInfo 
{
	private String mTotal = "0";  
	private String mStyle = "";  
	private ArrayList<String> mAds;

	public AdvInfo()
	{
		mAds = new ArrayList<String>();
	}
	
	public void setTotal(String total) 
	{
		this.mTotal = total;
	}

	public String getTotal() 
	{
		return mTotal;
	}

	public void setStyle(String style) 
	{
		this.mStyle = style;
	}

	public String getStyle() 
	{
		return mStyle;  
	}

	public ArrayList<String> getAds() 
	{
		return mAds;
	}
}
