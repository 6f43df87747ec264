/*
 * Reads an ads XML file with the Android pull parser into an AdsInfo. The ads element supplies
 * total and style; each ad element opens a new AdInfo that its code, name, showtime, word and
 * detail elements fill, and the closing ad tag adds it to the list. Any file, parse or read error
 * is printed, and the AdsInfo built so far is returned, possibly empty.
 */
package com.milera.ead.framework.advertisement.parser;

import android.util.Xml;

import com.milera.ead.framework.advertisement.data.AdDetailInfo;
import com.milera.ead.framework.advertisement.data.AdInfo;
import com.milera.ead.framework.advertisement.data.AdsInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdXmlParser 
{
	static public AdsInfo parser(String filename)
	{
		AdsInfo adsinfo = new AdsInfo();
		XmlPullParser xmlPullParser = null;		
		InputStream inStream = null;
		
		try
		{
			inStream = new FileInputStream(filename);
			xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(inStream, "UTF-8");	
			int evtType = xmlPullParser.getEventType(); 
			
			// Null outside an ad element, so child tags found there are ignored; it is reset after
			// each closing ad tag.
			AdInfo adinfo = null;
			while(evtType != XmlPullParser.END_DOCUMENT)
			{
				String tag = "";
				switch(evtType)
				{
				case XmlPullParser.START_TAG:
					tag = xmlPullParser.getName();
					if(tag.equals("ads"))
					{
						// getAttributeValue returns null for a missing attribute, so total and
						// style can become null in place of their defaults.
						adsinfo.setTotal(xmlPullParser.getAttributeValue(null, "total"));
						adsinfo.setStyle(xmlPullParser.getAttributeValue(null, "style"));
					}
					else if(tag.equals("ad"))
					{
						adinfo = new AdInfo();
					}
					else if(tag.equals("code") && adinfo != null)
					{
						adinfo.adCode = xmlPullParser.nextText();
					}
					else if(tag.equals("name") && adinfo != null)
					{
						adinfo.adName = xmlPullParser.nextText();
					}
					else if(tag.equals("rule"))
					{
						
					}
					else if(tag.equals("showtime") && adinfo != null)
					{
						adinfo.adShowTime = xmlPullParser.nextText(); 
					}
					else if(tag.equals("content"))
					{
						
					}
					else if(tag.equals("word") && adinfo != null)
					{
						// Attributes are read before nextText, because nextText moves the parser
						// past the start tag.
						adinfo.adType = xmlPullParser.getAttributeValue(null, "type"); 
						adinfo.adIsDetail = xmlPullParser.getAttributeValue(null, "isdetail");
						adinfo.adWord = xmlPullParser.nextText();
					}
					else if(tag.equals("details"))
					{
						
					}
					else if(tag.equals("detail") && adinfo != null)
					{
						AdDetailInfo detailInfo = new AdDetailInfo();
						detailInfo.mType = xmlPullParser.getAttributeValue(null, "type");
						detailInfo.mDetail = xmlPullParser.nextText();
						adinfo.getDetails().add(detailInfo);
					}
					break;
				case XmlPullParser.END_TAG:
					tag = xmlPullParser.getName();
					if(tag.equals("ad") && adinfo != null)
					{
						adsinfo.getAds().add(adinfo);
						adinfo = null;
					}
					break;						
				}
					
				// After nextText the parser sits on that element's end tag, so this next() skips
				// it, and the switch only sees end tags of elements read without nextText, such as
				// ad.
				evtType = xmlPullParser.next();
			}
			
														
		}catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}catch(XmlPullParserException e)
		{
			e.printStackTrace();
		}catch(IOException e)
		{
			e.printStackTrace();
		}finally
		{
			// Closes the stream whenever it was opened, including after a parse error.
			if(inStream != null)
			{
				try 
				{
					inStream.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		return adsinfo;
	}
}
