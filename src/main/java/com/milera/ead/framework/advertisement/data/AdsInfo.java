/*
 * Container for a parsed ads document: total and style as raw attribute strings, plus a list of
 * ads. setAds appends to the existing list instead of replacing it, and getAds returns the live
 * list that the parser adds to.
 */
package com.milera.ead.framework.advertisement.data;

import java.util.ArrayList;
import java.util.List;

public class AdsInfo 
{
	private String mTotal = "0";
	private String mStyle = "";
	private List<AdInfo> mAds;

	public AdsInfo()
	{                                   
		mAds = new ArrayList<AdInfo>();                            
	}
	
	public void setTotal(String total) 
	{
		mTotal = total;
	}

	public String getTotal() 
	{
		return mTotal;
	}

	public void setStyle(String style) 
	{
		mStyle = style;
	}

	public String getStyle() 
	{
		return mStyle;
	}

	public void setAds(List<AdInfo> ads) 
	{
		mAds.addAll(ads);
	}

	public List<AdInfo> getAds() 
	{
		return mAds;
	}

}
