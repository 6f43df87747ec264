/*
 * One detail entry of an ad; each instance takes the next id from a static counter, and isSame
 * compares only type and detail text.
 */
package com.milera.ead.framework.advertisement.data;

public class AdDetailInfo
{
	private static int sId = 1;
	public int mId = sId++;
	public String mType = "";      
	public String mDetail = "";    
	public int mStatus = 0;
	public String mSaveName = "";
	
	public boolean isSame(AdDetailInfo obj)
	{
		if(obj == null)
		{
			return false;
		}
		
		if(!this.mType.equals(obj.mType))
		{
			return false;
		}
		
		if(!this.mDetail.equals(obj.mDetail))
		{
			return false;
		}
		
		return true;
	}
}
