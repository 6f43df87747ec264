/*
 * Keeps the state of ad positions for a client. It downloads an XML ad list per position through
 * DownloadHelper, parses it, queues downloads for picture ads and picture details, and reports
 * results through AdMissionCallback. Each download is recorded in mTasks under the helper's task
 * id, and DownloadFinished dispatches on the task type to update mPosition, mAds and the detail
 * entries. activePosition marks a position as shown; its ads are then reported either all at once
 * (interval 0) or one by one on a per-position WaitTimer. Path and system settings are read when a
 * download is started, so they should be set before addPosition or activePosition, and quitAd
 * clears all collected state.
 */
package com.milera.ead.framework.advertisement;

import android.util.Log;
import android.util.SparseArray;

import com.elvalin.custom.utils.DownloadHelper;
import com.elvalin.custom.utils.WaitTimer;
import com.milera.ead.framework.advertisement.data.ActiveInfo;
import com.milera.ead.framework.advertisement.data.AdDetailInfo;
import com.milera.ead.framework.advertisement.data.AdInfo;
import com.milera.ead.framework.advertisement.data.AdsInfo;
import com.milera.ead.framework.advertisement.data.AdvInfo;
import com.milera.ead.framework.advertisement.data.DetailsInfo;
import com.milera.ead.framework.advertisement.data.TaskInfo;
import com.milera.ead.framework.advertisement.parser.AdXmlParser;
import com.milera.ead.framework.advertisement.utils.AdUtils;
import com.milera.ead.framework.advertisement.utils.GenerateUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Receives DownloadFinished from the DownloadHelper it creates in its constructor, passing itself
 * as that helper's callback.
 */
public class AdvertiseMission implements DownloadHelper.DownloadHelperCallback
{
    /**
     * Results reach the UI only through this interface; every report is skipped while no callback
     * is set, so events raised before setCallback are lost rather than queued.
     */
    public interface AdMissionCallback
    {
        public void onLoadFinished(String id, boolean ret);
        /**
         * saveNameOrWord carries the saved image path for a picture ad, the ad text (adWord) for
         * any other type, and "" with ret false when the picture download failed; left is 0 for
         * timer rotation and the ActiveInfo not-active count otherwise.
         */
        public void onAdActivated(int left, String advId, boolean ret, String adId, String adName, 
        		String type, String saveNameOrWord, int showTime, boolean hasDetail);
        /**
         * saveNameOrDetail follows the same rule for detail items: the saved file for a downloaded
         * picture, the detail text for other types, "" when the download failed.
         */
        public void onDetailShow(int left, boolean ret, String advId, String adId, String type, String saveNameOrDetail);
    }
    
    private final String TAG = "AdvertiseMission";
    private AdMissionCallback mCallback;
    private DownloadHelper mDownloadHelper;
    private String mServer;
    private String mSavePath;
    private String mMac;
    private String mCpuid;
    private String mFirmware;
    private String mHardware;
    private String mTimezone;
    private String mType;
    /**
     * Seconds between periodic refreshes of every loaded position; multiplied by 1000 when handed
     * to mDownloadTimer.
     */
    private int mInterval;
    private boolean mTimerEnable;
    
    /**
     * In-flight downloads keyed by the id DownloadHelper returned; an entry is removed once its
     * completion is handled, so a completion with an unknown id is ignored.
     */
    private SparseArray<TaskInfo> mTasks;
    /**
     * Parsed ads keyed by ad code, shared by every position that lists the same code.
     */
    private HashMap<String, AdInfo> mAds;
    /**
     * Per position id, the style, total and ordered list of ad codes from the last parsed XML.
     */
    private HashMap<String, AdvInfo> mPosition;
    /**
     * Positions currently shown; removing an entry is what stops its rotation timer from
     * rescheduling.
     */
    private HashMap<String, ActiveInfo> mActivated;
    /**
     * Open detail views keyed by the plain concatenation of position and adId.
     */
    private HashMap<String, DetailsInfo> mDetail;
    /**
     * Every position whose XML has been requested, without duplicates and in request order;
     * downloadAdOnTime requests each one again.
     */
    private ArrayList<String> mLoadedPosition;
    
    /**
     * Fires the periodic refresh of all loaded positions.
     */
    private WaitTimer mDownloadTimer = new WaitTimer()
    {
    	public void onWaitTimeout()
    	{
    		downloadAdOnTime();
    	}
    };
    
    
    public AdvertiseMission()
    {
        // Passing this makes every finished download arrive in DownloadFinished.
        mDownloadHelper = new DownloadHelper(this);
        
        mTasks = new SparseArray<TaskInfo>();
        mTasks.clear();
        mAds = new HashMap<String, AdInfo>();
        mAds.clear();
        mPosition = new HashMap<String, AdvInfo>();
        mPosition.clear();
        mActivated = new HashMap<String, ActiveInfo>();
        mActivated.clear();
        mDetail = new HashMap<String, DetailsInfo>();
        mDetail.clear();
        mInterval = 0;
        mTimerEnable = false;
        mLoadedPosition = new ArrayList<String>();
        mLoadedPosition.clear();
    }
    
    public void setCallback(AdMissionCallback callback)
    {
        mCallback = callback;
    }
    
    public void setPath(String path)
    {
        // Directory for all saved files; names are built as path + "/" + name, so path "ads" and
        // position "7" give "ads/7.xml".
        mSavePath = path;
    }
    
    public void setServer(String server)
    {
        mServer = server;
        // GenerateUrl is called statically, so the server is not held per instance; downloadAd
        // asks GenerateUrl.getUrl for the URL at the moment it runs.
        GenerateUrl.setServer(mServer);
    }
    
    public void setSysInfo(String timezone, String mac, String cpuid, String firmware, String hardware, String type)
    {
        mTimezone = timezone;
        mMac = mac;
        mCpuid = cpuid;
        mFirmware = firmware;
        mHardware = hardware;
        // mType accepts only "1" or "2"; null, empty or any other value such as "5" becomes "1".
        if(type == null || type.equals(""))
        {
        	mType = "1";
        }else if(type.equals("1") || type.equals("2"))
        {
        	mType = type;
        }else
        {
        	mType = "1";
        }
        GenerateUrl.setSysInfo(mTimezone, mMac, mCpuid, mFirmware, mHardware, mType);
    }
    
    public void setSysInfoCode(String accessCode, String accessCodeHash)
    {
    	GenerateUrl.setSysInfoCode(accessCode, accessCodeHash);
    }
    
    /**
     * While the refresh timer is enabled, a new interval restarts it at once; otherwise the value
     * is only stored for the next setTimerEnable(true).
     */
    public void setTimerInterval(int seconds)
    {
    	mInterval = seconds;
    	if(mTimerEnable)
    	{
            mDownloadTimer.startTimer(mInterval * 1000);
    	}
    }
    
    public void setTimerEnable(boolean enable)
    {
    	// Enabling calls startTimer each time, even when the timer already runs; disabling cancels
    	// only when it had been enabled.
    	if(enable)
    	{
            mDownloadTimer.startTimer(mInterval * 1000);
            mTimerEnable = enable;
    	}else
    	{
    		if(mTimerEnable)
    		{
                mDownloadTimer.cancel();
    			mTimerEnable = enable;
    		}
    	}
    }
    
    @Override
    public void DownloadFinished(int id, boolean ret)
    {
        // Completions for tasks cancelled by cancelAdTask or cleared by quitAd find no entry and
        // are dropped.
        TaskInfo task = mTasks.get(id);
        if(task == null) 
        	return;
        
        if(task.taskType == TaskInfo.TASK_TYPE_XML) // download ad
        {
            if(ret) // parse ad info
            {
                // The XML saved at taskSaveName is parsed; the AdvInfo keeps only the ad codes,
                // while the full AdInfo objects go into mAds below.
                AdsInfo adsinfo = AdXmlParser.parser(task.taskSaveName);
                AdvInfo advinfo = new AdvInfo();
                advinfo.setStyle(adsinfo.getStyle());
                advinfo.setTotal(adsinfo.getTotal());
                int i;
                for(i = 0; i < adsinfo.getAds().size(); i++)
                {
                    AdInfo adinfo = adsinfo.getAds().get(i);
                    advinfo.getAds().add(adinfo.adCode);
                }
                // Storing the position before notifying lets onLoadFinished query getStyle,
                // getTotal and getActiveSize; getActiveTime at that moment only sums codes already
                // present in mAds from earlier loads.
                mPosition.put(task.taskSignId1, advinfo);
                if(mCallback != null)
                {
                    mCallback.onLoadFinished(task.taskSignId1, ret);
                }
                // download ad image or detail image
                for(i = 0; i < adsinfo.getAds().size(); i++)
                {
                    AdInfo adinfo = adsinfo.getAds().get(i);
                    // Each AdInfo goes into mAds before its downloads are queued, because picture
                    // and detail completions find the ad through mAds by code; an earlier AdInfo
                    // with the same code is replaced.
                    mAds.put(adinfo.adCode, adinfo);
                    downloadPic(adinfo);
                    downloadDetails(adinfo);
                }
                // update active
                updateActiveAd(TaskInfo.TASK_TYPE_XML, task.taskSignId1);
            }else // notify ui no this ad
            {
                if(mCallback != null)
                {
                    mCallback.onLoadFinished(task.taskSignId1, ret);
                }
            }
        }else if(task.taskType == TaskInfo.TASK_TYPE_PIC)// download ad image
        {
            // Picture completion: the ad code is taskSignId1; if mAds has no ad with that code
            // (for example after quitAd) the result is dropped, otherwise the status is set and
            // every active position listing the code is refreshed through updateActiveAd.
            AdInfo adinfo = mAds.get(task.taskSignId1);
            if(adinfo != null)
            {
                if(ret)
                {
                    adinfo.adSaveName = task.taskSaveName;
                    adinfo.adStatus = AdInfo.STATUS_SUCCESS; // download finished
                }else
                {
                    adinfo.adStatus = AdInfo.STATUS_FAILURE; // download error
                }
                // update ui
                updateActiveAd(TaskInfo.TASK_TYPE_PIC, task.taskSignId1);
            }
        }else if(task.taskType == TaskInfo.TASK_TYPE_DETAIL) // download detail
        {
            AdInfo adinfo = mAds.get(task.taskSignId1);
            if(adinfo != null)
            {
                for(int i = 0; i < adinfo.getDetails().size(); i++)
                {
                    AdDetailInfo dinfo = adinfo.getDetails().get(i);
                    // Detail items are matched by their int id in taskSignId2; updateDetail then
                    // only reaches detail views opened with showDetails.
                    if(dinfo.mId == task.taskSignId2)
                    {
                        if(ret)
                        {
                            dinfo.mStatus = AdInfo.STATUS_SUCCESS; // download finished
                            dinfo.mSaveName = task.taskSaveName;
                        }else
                        {
                            dinfo.mStatus = AdInfo.STATUS_FAILURE; // download error
                        }
                        // update ui
                        updateDetail(task.taskSignId1, task.taskSignId2);
                    }
                }
            }
        }
        
        // Removal comes after all handling, including the branches that found nothing, so each id
        // is handled once.
        mTasks.remove(id);
    }
    
    public void addPosition(String id)
    {
        downloadAd(id);
    }
    
	public void cancelAdTask(String id)
	{
        // Removes every pending XML task of the position; picture and detail tasks keep running.
        for(int i = 0; i < mTasks.size(); i++)
        {
    		TaskInfo task = mTasks.valueAt(i);
            if(task != null)
            {
                if(task.taskType == TaskInfo.TASK_TYPE_XML && task.taskSignId1.equals(id))
                {
                	mDownloadHelper.cancelTask(task.taskId);
                    mTasks.remove(task.taskId);
                    // Removing from mTasks shrinks it, so stepping i back checks the entry that
                    // now sits at index i instead of skipping it.
                    i--;
                }
            }
        }
	}
	
    public void downloadAd(String id)
    {
    	// Cancelling first leaves at most one XML task tracked per position, so periodic refreshes
    	// do not stack requests.
    	cancelAdTask(id);
    	
        String url = GenerateUrl.getUrl(id);
        String saveName = mSavePath + "/" + id + ".xml";
        // The task id is only known once the helper returns it, so the 0 here is replaced right
        // after addTaskInGet.
        TaskInfo task = new TaskInfo(0, TaskInfo.TASK_TYPE_XML, url, saveName, id);
        int taskid = mDownloadHelper.addTaskInGet(url, saveName);
        task.taskId = taskid;
        mTasks.put(taskid, task);
        // Recording the position here is what puts it into the periodic refresh of
        // downloadAdOnTime.
        addLoadedPosition(id);
    }
    
    public void downloadPic(AdInfo adinfo)
    {
        if(adinfo != null)
        {
            // Only picture ads need a file; for them adWord holds the image URL and the saved name
            // comes from that URL. There is no status check, so each parsed list queues its
            // pictures again.
            if(adinfo.adType.equals(AdInfo.TYPE_PIC)) // pic
            {
                adinfo.adStatus = AdInfo.STATUS_LOADING; // downloading
                String saveName = mSavePath + "/" + AdUtils.getNameByUrl(adinfo.adWord);
                TaskInfo task = new TaskInfo(0, TaskInfo.TASK_TYPE_PIC, adinfo.adWord, saveName, adinfo.adCode);
                int taskid = mDownloadHelper.addTaskInGet(adinfo.adWord, saveName);
                task.taskId = taskid;
                mTasks.put(taskid, task);
            }
        }
    }
    
    public void downloadDetails(AdInfo adinfo)
    {
        for(int i = 0; i < adinfo.getDetails().size(); i++)
        {
            AdDetailInfo dinfo = adinfo.getDetails().get(i);
            // Only details still in STATUS_INIT are queued, so a detail already loading or
            // finished is not requested twice; text details need no download.
            if(dinfo.mStatus == AdInfo.STATUS_INIT) // not downloaded yet
            {
            	if(dinfo.mType.equals(AdInfo.TYPE_PIC)) // pic
                {
                    dinfo.mStatus = AdInfo.STATUS_LOADING; // downloading
                    String saveName = mSavePath + "/" + AdUtils.getNameByUrl(dinfo.mDetail);
                    TaskInfo task = new TaskInfo(0, TaskInfo.TASK_TYPE_DETAIL, dinfo.mDetail, saveName, adinfo.adCode, dinfo.mId);
                    int taskid = mDownloadHelper.addTaskInGet(dinfo.mDetail, saveName);
                    task.taskId = taskid;
                    mTasks.put(taskid, task);
                }
            }
        }
    }
    
    public void activePosition(String id, int seconds)
    {
        // An already active position reuses its ActiveInfo; the interval is overwritten and
        // initTimer is called on it before the ads are shown again.
        ActiveInfo acinfo = mActivated.get(id);
        if(acinfo == null)
        {
        	acinfo = new ActiveInfo();
            mActivated.put(id, acinfo);
        }
        acinfo.mInterval = seconds;
        acinfo.initTimer();
        // If the ad list is already parsed the ads are reported now; otherwise the XML is
        // requested, and DownloadFinished reports them through updateActiveAd provided the
        // position is still in mActivated.
        if(mPosition.containsKey(id))
        {
            activeAd(id);
        }else
        {
            downloadAd(id);
        }
        Log.d(TAG, "active position " + id + ", seconds " + seconds);
    }
    
    public void activeAd(final String id)
    {
    	AdvInfo advinfo = mPosition.get(id);
        final ActiveInfo acinfo = mActivated.get(id);
        if(advinfo != null && acinfo != null)
        {
        	// ActiveInfo is told the ad count first; each report below then passes
        	// getNotActiveCount as left.
        	acinfo.activeAd(advinfo.getAds().size());
            // Interval 0 reports every ad of the position at once; any other interval hands over
            // to the one-at-a-time rotation.
            if(acinfo.mInterval == 0)// show all ad at once
            {
                for(int i = 0; i < advinfo.getAds().size(); i++)
                {
                    String code = advinfo.getAds().get(i);
                    AdInfo adinfo = mAds.get(code);
                    if(adinfo != null)
                    {
                        if(mCallback != null)
                        {
                            if(adinfo.adType.equals(AdInfo.TYPE_PIC)) // pic
                            {
                                // A picture still loading is not reported here; its completion
                                // later calls activeAd(id, code) for it. A failed picture is
                                // reported with ret false and an empty name.
                                if(adinfo.adStatus == AdInfo.STATUS_SUCCESS)
                                {
                                    //download finished
                                    mCallback.onAdActivated(acinfo.getNotActiveCount(), id, true, 
                                    		adinfo.adCode, adinfo.adName, adinfo.adType, adinfo.adSaveName, 
                                    		adinfo.getShowTime(), adinfo.hasDetail());
                                }else if(adinfo.adStatus == AdInfo.STATUS_FAILURE)
                                {
                                    //download error, do not show or show default?
                                    mCallback.onAdActivated(acinfo.getNotActiveCount(), id, false, 
                                    		adinfo.adCode, adinfo.adName, adinfo.adType, "", 
                                    		adinfo.getShowTime(), adinfo.hasDetail());
                                }else
                                {
                                    // waiting for download finished
                                }
                            }else // show text ad
                            {
                                // Text ads need no download, so they are always reported with ret
                                // true and their text.
                                mCallback.onAdActivated(acinfo.getNotActiveCount(), id, true, 
                                		adinfo.adCode, adinfo.adName, adinfo.adType, adinfo.adWord, 
                                		adinfo.getShowTime(), adinfo.hasDetail());
                            }
                        }
                    }
                }
            }else // show ad with time out
            {
            	activeAdWithTimer(id);
            }
        }
    }
    
    public void activeAdWithTimer(final String position)
    {
        // The timer is created once per ActiveInfo and kept; each timeout reads the ad and the
        // ActiveInfo again by position, so after freezePosition removes the position the handler
        // does nothing.
        final ActiveInfo acinfo = mActivated.get(position);
        if(acinfo != null)
        {
        	if(acinfo.mTimer == null)
        	{
        		acinfo.mTimer = new WaitTimer()
                {
                    public void onWaitTimeout()
                    {
                    	// getNextAd gives null when the next ad is a picture not yet in
                    	// STATUS_SUCCESS, or when the position has no ads.
                    	AdInfo adinfo = getNextAd(position);
                        ActiveInfo acinfo = mActivated.get(position);
                        if(adinfo != null && acinfo != null)
                        {
                            if(mCallback != null)
                            {
                            	// The running timer is cancelled before reporting, then restarted
                            	// below for the next ad.
                            	acinfo.mTimer.cancel();
                            	if(adinfo.adType.equals(AdInfo.TYPE_PIC)) // pic
                            	{
                                	// Rotation reports always pass 0 as left.
                                	mCallback.onAdActivated(0, position, true, 
                                			adinfo.adCode, adinfo.adName, adinfo.adType, adinfo.adSaveName, 
                            				adinfo.getShowTime(), adinfo.hasDetail());
                            	}else
                            	{
                            		mCallback.onAdActivated(0, position, true, 
                                			adinfo.adCode, adinfo.adName, adinfo.adType, adinfo.adWord, 
                            				adinfo.getShowTime(), adinfo.hasDetail());
                            	}

            					// Delay before the next ad: the ad's show time, else the position
            					// interval, else 1 second. Show time 0 with interval 5 gives 5
            					// seconds; both 0 give 1 second.
            					int interval = adinfo.getShowTime();
            					if(interval < 1)
            					{
            						interval = acinfo.mInterval;
            					}
            					if(interval < 1)
            					{
            						interval = 1;
            					}
            					// With a single ad it is shown once and the timer is not
            					// restarted; setActive(true) marks the rotation running so later
            					// activations do not start a second round.
            					if(acinfo.getSize() > 1 && mActivated.containsKey(position))// make sure don't run when freeze it
            					{
            						acinfo.mTimer.startTimer(interval * 1000);
            						acinfo.setActive(true);
            					}
                            }
                        }else if(acinfo != null && !acinfo.isActive() && acinfo.getSize() > 1)
                        {
                            // A picture still downloading or failed gives null from getNextAd. The
                            // rotation is started anyway and goes on with the next ad after the
                            // position interval; a running rotation keeps its timer.
                            acinfo.mTimer.startTimer((acinfo.mInterval < 1 ? 1 : acinfo.mInterval) * 1000);
                            acinfo.setActive(true);
                        }
                    }
                };
        	}

        	// Only an inactive rotation is kicked with startTimer(0); a running one keeps its
        	// schedule.
        	if(!acinfo.isActive())// prevent create two timer when active finished
        	{
        		acinfo.mTimer.startTimer(0);
        	}
        }
    }
    
    public void activeAd(final String id, String code)
    {
    	AdvInfo advinfo = mPosition.get(id);
        ActiveInfo acinfo = mActivated.get(id);
        if(advinfo != null && acinfo != null)
        {
            // update specified ad with ad code
            if(acinfo.mInterval == 0)
            {
                // Reached from a picture completion via updateActiveAd in interval-0 mode; only
                // this one ad is reported, with the same success and failure rules as
                // activeAd(id).
                AdInfo adinfo = mAds.get(code);
                if(adinfo != null)
                {
                    if(mCallback != null)
                    {
                        if(adinfo.adStatus == AdInfo.STATUS_SUCCESS)
                        {
                            //download finished
                            mCallback.onAdActivated(acinfo.getNotActiveCount(), id, true, 
                            		adinfo.adCode, adinfo.adName, adinfo.adType, adinfo.adSaveName, 
                            		adinfo.getShowTime(), adinfo.hasDetail());
                        }else if(adinfo.adStatus == AdInfo.STATUS_FAILURE)
                        {
                            //download error, do not show or show default?
                            mCallback.onAdActivated(acinfo.getNotActiveCount(), id, false, 
                            		adinfo.adCode, adinfo.adName, adinfo.adType, "", 
                            		adinfo.getShowTime(), adinfo.hasDetail());
                        }else
                        {
                            // waiting for download finished
                        }
                    }
                }
            }else // timer
            {
            	// In timer mode a finished picture only starts the rotation if it is not running
            	// yet; a running rotation picks the ad up on its turn.
            	activeAdWithTimer(id);
            }
        }
    }
    
    public void updateActiveAd(int type, String id) 
    {
        if(type == TaskInfo.TASK_TYPE_XML)// download ad finish
        {
            // Ad lists of positions that are not active are stored but not reported.
            if(mActivated.containsKey(id))
            {
                // callback ui
                activeAd(id);
            }
        }else if(type == TaskInfo.TASK_TYPE_PIC) // find position id in mPosition and check it's actived
        {
            // One ad code may be listed by several positions, so every active position containing
            // it is notified.
            Iterator<Entry<String, AdvInfo>> iterator = mPosition.entrySet().iterator();
            while(iterator.hasNext())
            {
                Entry<String, AdvInfo> entry = iterator.next();
                AdvInfo advinfo = entry.getValue();
                if(advinfo != null)
                {
                    if(advinfo.getAds().contains(id))// find this ad position
                    {
                        if(mActivated.containsKey(entry.getKey()))
                        {
                            activeAd(entry.getKey(), id);
                        }
                    }
                }
            }
        }
    }
    
    public void freezePosition(String id)
    {
        ActiveInfo acinfo = mActivated.get(id);
        if(acinfo != null)
        {
        	// The timer is reset before the position leaves mActivated; any pending timeout then
        	// finds no ActiveInfo and stops. Parsed ads stay, so a later activePosition shows them
        	// without downloading.
        	acinfo.initTimer();
        	mActivated.remove(id);
        }
        Log.d(TAG, "freeze position " + id);
    }
    
    public boolean showDetails(String position, String adId)
    {
        // get ad info
        AdvInfo advinfo = mPosition.get(position);
        if(advinfo == null)
            return false;
        if(!advinfo.getAds().contains(adId))
            return false;
        AdInfo adinfo = mAds.get(adId);
        if(adinfo == null)
            return false;
        if(!adinfo.hasDetail())
            return false;
        
        // One DetailsInfo per position and ad pair, created on first use and reused on later
        // calls.
        DetailsInfo dsinfo = mDetail.get(position + adId);
        if(dsinfo == null)
        {
            dsinfo = new DetailsInfo(position, adId);
            mDetail.put(position + adId, dsinfo);
        }
        // The detail count is passed first so getNotShowCount can be sent with each item; pictures
        // still loading are reported later by updateDetail.
        dsinfo.showDetails(adinfo.getDetails().size());
        for(int i = 0; i < adinfo.getDetails().size(); i++)
        {
            AdDetailInfo dinfo = adinfo.getDetails().get(i);
            if(dinfo != null)
            {
                if(mCallback != null)
                {
                    if(dinfo.mType.equals(AdInfo.TYPE_PIC)) // pic
                    {
                        if(dinfo.mStatus == AdInfo.STATUS_SUCCESS)
                        {
                            //download finished
                            mCallback.onDetailShow(dsinfo.getNotShowCount(), true, position, adId, dinfo.mType, dinfo.mSaveName);
                        }else if(dinfo.mStatus == AdInfo.STATUS_FAILURE)
                        {
                            //download error, do not show or show default?
                            mCallback.onDetailShow(dsinfo.getNotShowCount(), false, position, adId, dinfo.mType, "");
                        }else
                        {
                            // waiting for download finished
                        }
                    }else
                    {
                        mCallback.onDetailShow(dsinfo.getNotShowCount(), true, position, adId, dinfo.mType, dinfo.mDetail);
                    }
                }
            }
        }
        // True means the ad has details, not that any were reported yet.
        return true;
    }
    
    public void updateDetail(String adId, int detailid)
    {
        Iterator<Entry<String, DetailsInfo>> iterator = mDetail.entrySet().iterator();
        while(iterator.hasNext())
        {
            Entry<String, DetailsInfo> entry = iterator.next();
            DetailsInfo dsinfo = entry.getValue();
            if(dsinfo != null)
            {
                // Every open detail view of this ad is notified, including the same ad opened
                // under several positions; dsinfo.mId goes into the position argument of the
                // callback.
                if(dsinfo.mCode.equals(adId)) // find ad id in detail list
                {
                    AdInfo adinfo = mAds.get(adId);
                    if(adinfo != null)
                    {
                        for(int i = 0; i < adinfo.getDetails().size(); i++)
                        {
                            AdDetailInfo dinfo = adinfo.getDetails().get(i);
                            if(dinfo != null)
                            {
                                if(dinfo.mId == detailid)
                                {
                                    if(mCallback != null)
                                    {
                                        // Only finished or failed items are reported; loading ones
                                        // stay silent until their own completion.
                                        if(dinfo.mStatus == AdInfo.STATUS_SUCCESS)
                                        {
                                            //download finished
                                            mCallback.onDetailShow(dsinfo.getNotShowCount(), true, dsinfo.mId, adId, dinfo.mType, dinfo.mSaveName);
                                        }else if(dinfo.mStatus == AdInfo.STATUS_FAILURE)
                                        {
                                            //download error, do not show or show default?
                                            mCallback.onDetailShow(dsinfo.getNotShowCount(), false, dsinfo.mId, adId, dinfo.mType, "");
                                        }else
                                        {
                                            // waiting for download finished
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    public int getTotal(String id)
    {
        AdvInfo advinfo = mPosition.get(id);
        // The total comes from the XML as a string; a value that is not an integer makes parseInt
        // throw NumberFormatException.
        if(advinfo != null)
            return Integer.parseInt(advinfo.getTotal());
        else
            return 0;
    }
    
    public String getStyle(String id)
    {
        AdvInfo advinfo = mPosition.get(id);
        if(advinfo != null)
            return advinfo.getStyle();
        else
            return null;
    }
    
    public int getActiveSize(String id)
    {
        AdvInfo advinfo = mPosition.get(id);
        if(advinfo == null)
        	return 0;
        else
            return advinfo.getAds().size();
    }
    
    public int getActiveTime(String id)
    {
        AdvInfo advinfo = mPosition.get(id);
        if(advinfo == null)
            return 0;
        
        int total = 0;
        // Sums the show times of the position's ads found in mAds; codes without an AdInfo add
        // nothing. Show times 5 and 10 give 15.
        for(int i = 0; i < advinfo.getAds().size(); i++)
        {
            String code = advinfo.getAds().get(i);
            AdInfo adinfo = mAds.get(code);
            if(adinfo != null)
            {
                total += adinfo.getShowTime();
            }
        }
        return total;
    }
    
    public void quitAd()
    {
    	// The periodic refresh stops first, then each active timer is reset and each pending
    	// download cancelled before the maps are cleared, so later completions find no task.
    	// Callback, path, server and system info stay set.
    	mDownloadTimer.cancel();
    	
        Iterator<Entry<String, ActiveInfo>> iter = mActivated.entrySet().iterator();
        while(iter.hasNext())
        {
       		Map.Entry<String, ActiveInfo> entry = iter.next();
       		ActiveInfo acinfo = entry.getValue();
       		if(acinfo != null)
       		{
       			acinfo.initTimer();
       		}
        }
    	mActivated.clear();
        for(int i = 0; i < mTasks.size(); i++)
        {
        	TaskInfo task = mTasks.valueAt(i);
            mDownloadHelper.cancelTask(task.taskId);
        }
        mTasks.clear();
        mAds.clear();
        mPosition.clear();
        mDetail.clear();
        mLoadedPosition.clear();
    }
    
    public AdInfo getNextAd(String id)
    {
        AdvInfo advinfo = mPosition.get(id);
        ActiveInfo acinfo = mActivated.get(id);
        if(advinfo != null && acinfo != null)
        {
            if(advinfo.getAds().size() > 0)
            {
                // The index comes from ActiveInfo.getNextIndex; the code at that index must exist
                // in mAds and, for a picture, be downloaded, otherwise null is returned.
                int index = acinfo.getNextIndex();
                String code = advinfo.getAds().get(index);
                AdInfo adinfo = mAds.get(code);
                if(adinfo != null)
                {
                    if(!adinfo.adType.equals(AdInfo.TYPE_PIC))
                    {
                        return adinfo;
                    }else
                    {
                        if(adinfo.adStatus == AdInfo.STATUS_SUCCESS) // download finished
                        {
                            return adinfo;
                        }else
                        {
                        	return null;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    public void addLoadedPosition(String id)
    {
    	// Duplicates are skipped, so repeated refreshes keep the list the same size.
    	if(!mLoadedPosition.contains(id))
    	{
    		mLoadedPosition.add(id);
    	}
    }
    
    public void downloadAdOnTime()
    {
    	Log.d(TAG, "download ad on time:" + mInterval);
    	
    	// downloadAd calls addLoadedPosition with an id already listed, so the list does not grow
    	// while this loop runs; each call also cancels the position's previous XML task.
    	for(int i = 0; i < mLoadedPosition.size(); i++)
    	{
    		downloadAd(mLoadedPosition.get(i));
    	}
    }
}
