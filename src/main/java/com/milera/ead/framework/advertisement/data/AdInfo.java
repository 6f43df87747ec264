/*
 * Models one ad read from XML: text fields, a status and a list of detail entries. isBasicSame and
 * isDetailSame compare an incoming copy with this one, and updateBasic and updateDetails merge
 * that copy in, returning true when a changed picture or new details arrived.
 */
package com.milera.ead.framework.advertisement.data;

import java.util.ArrayList;
import java.util.List;

public class AdInfo 
{
	public static final String TYPE_WORD = "1";  
    public static final String TYPE_PIC = "2";  
    public static final String TYPE_VIDEO = "3";  
    public static final String TYPE_APP = "5";  
    
    public static final int STATUS_NONE = -1;
    public static final int STATUS_INIT = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAILURE = 3;
    
	public String adCode = "";  
	public String adName = "";    
	public String adShowTime = "";  
	public String adType = "";  
	public String adIsDetail = "";  
	public String adWord = "";  
	private List<AdDetailInfo> adDetails = new ArrayList<AdDetailInfo>();  
	public String adSaveName = "";
	public int adStatus = STATUS_INIT;
	
	public List<AdDetailInfo> getDetails()
	{
		return adDetails;
	}
	
	public boolean isBasicSame(AdInfo obj)
	{
		if(obj == null)
		{
			return false;
		}
		
		if(!adCode.equals(obj.adCode))
		{
			return false;
		}
		
		if(!adName.equals(obj.adName))
		{
			return false;
		}
		
		if(!adShowTime.equals(obj.adShowTime))
		{
			return false;
		}
		
		if(!adType.equals(obj.adType))
		{
			return false;
		}
				
		if(!adWord.equals(obj.adWord))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Compares detail lists regardless of order: each own entry claims the first unclaimed
	 * matching entry of obj, and checks marks the claimed ones. [A,B] against [B,A] gives true;
	 * [A,A] against [A,B] gives false, because the second A finds only B left.
	 */
	public boolean isDetailSame(AdInfo obj)
	{
		if(obj == null)
		{
			return false;
		}
		
		if(!adIsDetail.equals(obj.adIsDetail))
		{
			return false;
		}
		
		
		if(adDetails.size() != obj.getDetails().size())
		{
			return false;
		}
		
		int detailSize = adDetails.size();
		int[] checks = new int[detailSize];
		for(int i=0; i<checks.length; i++) 
		{                                   
		    checks[i] = 0;                    
		} 
		
		for(int i = 0; i < detailSize; i++)
		{
			AdDetailInfo baseInfo = adDetails.get(i);
			boolean result = false;
			for(int j = 0; j < detailSize; j++)
			{
				if(checks[j] == 1)
				{
					continue;
				}
				AdDetailInfo checkInfo = obj.getDetails().get(j);
				if(baseInfo.isSame(checkInfo))
				{
					checks[j] = 1;
					result = true;
					break;
				}
			}
			
			if(!result)
			{
				return false;
			}
		}
		
		for(int i=0; i<checks.length; i++) 
		{                                   
		    if(checks[i] == 0)
		    {
		    	return false;
		    }
		} 
		
		return true;
	}
	
	/**
	 * Copies name, showtime, type and word, but not code, isdetail or details; the old type and
	 * word are saved first so the change can be judged after the copy.
	 */
	public boolean updateBasic(AdInfo obj)
	{
		if(obj == null)
		{
			return false;
		}
		
		String oldType = adType;
		String oldWord = adWord;
		
		adName = obj.adName;
		adShowTime = obj.adShowTime;
		adType = obj.adType;
		adWord = obj.adWord;
		
		// a picture ad needs reloading when it was not a picture before or its picture changed
		if(obj.adType.equals(TYPE_PIC))
		{
			if(!oldType.equals(TYPE_PIC))
			{
				return true;
			}
			
			if(!oldWord.equals(obj.adWord))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Works from this ad's own isdetail flag, which is never overwritten here. From "0" the list
	 * is cleared and, if obj has "1", filled with obj's entries. From "1", obj "0" clears it, and
	 * obj "1" keeps the held entries and appends only obj's unmatched ones. Returns true only when
	 * entries were appended.
	 */
	public boolean updateDetails(AdInfo obj)
	{
		if(obj == null)
		{
			return false;
		}
		
		if(adIsDetail.equals("0"))
		{
			adDetails.clear();
			if(obj.adIsDetail.equals("1"))
			{
				adDetails.addAll(obj.getDetails());
				return true;
			}
		}
		else if(adIsDetail.equals("1"))
		{
			if(obj.adIsDetail.equals("0"))
			{
				adDetails.clear();
			}
			else if(obj.adIsDetail.equals("1"))
			{
				for(int i = 0; i < adDetails.size(); i++)
				{
					for(int j = 0; j < obj.getDetails().size(); j++)
					{
						if(adDetails.get(i).isSame(obj.getDetails().get(j)))
						{
							// obj's own list is changed in place; with one removal per held entry,
							// extra duplicates in obj survive and get appended.
							obj.getDetails().remove(j);
							break;
						}
					}
				}
				
				if(obj.getDetails().size() > 0)
				{
					adDetails.addAll(obj.getDetails());
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		
		return false;
	}
	
	public boolean hasDetail()
	{
		if(adIsDetail == null || adIsDetail.equals("0"))
		{
			return false;
		}
		
		if(adIsDetail.equals("1"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Null, empty or non-numeric text gives 0; "15" gives 15.
	 */
	public int getShowTime()
	{
		if(adShowTime == null || adShowTime.equals(""))
		{
			return 0;
		}
		
		int showtime = 0;
		try
		{
			showtime = Integer.parseInt(adShowTime);
		}
		catch(NumberFormatException ex)
		{
			ex.printStackTrace();
		}
		
		return showtime;
	}
}
