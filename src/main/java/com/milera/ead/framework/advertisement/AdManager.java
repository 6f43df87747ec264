/*
 * Gives several listeners one shared entry point to ad positions served by an AdvertiseMission.
 * Each listener gets a group id from setAdCallback; activePosition links that id to a position in
 * mPos and activates the position in the mission. When the mission reports back through the
 * AdMissionCallback methods, the position's id list is walked and each id still present in mGroup
 * receives the event. freezePosition unlinks all listeners of a position, and quitManager clears
 * both maps, stops the mission and drops the shared instance.
 */
package com.milera.ead.framework.advertisement;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdManager implements AdvertiseMission.AdMissionCallback {
	private final String TAG = "AdManager";

	public static final String SOFTWARE_VERSION = "2.00";
	
	// 当前的广告类型
	public static final String AD_STYLE_PIC    = "2";
	public static final String AD_STYLE_VIDEO  = "3";
	public static final String AD_STYLE_MARQUEE  = "5";
	public static final String AD_STYLE_TURN  = "6";

	// 文字
	public static final String AD_TYPE_WORD  = "1";
	// 图片
	public static final String AD_TYPE_PIC    = "2";
	// 视频
	public static final String AD_TYPE_VIDEO  = "3";
	// 推荐
	public static final String AD_TYPE_RECOMMEND = "5";
	
	private static AdManager sAdManager = null;
	private AdvertiseMission mAdMission = null;
	
	// 组id自动增长，首个为1
	private int mGroupId = 0; 
	// 组id与AdCallback接口关联，便于回调时定位
	private SparseArray<IAdCallback> mGroup = null; 
	// 广告位与组id一对多关联
	private HashMap<String, ArrayList<Integer>> mPos = null; 
	
	/**
	 * Only the context's files directory is used, handed to the mission as its storage path.
	 */
	private AdManager(Context context) {
		mGroup = new SparseArray<IAdCallback>();
		mPos = new HashMap<String, ArrayList<Integer>>();
		mAdMission = new AdvertiseMission();
		mAdMission.setCallback(this);
		String path = context.getFilesDir().toString();
		mAdMission.setPath(path);
		Log.d(TAG, "Ad manager version: " + SOFTWARE_VERSION);
	}
	
	/**
	 * Creates the instance on first use; later calls return it and ignore their context, until
	 * quitManager clears it.
	 */
	public static AdManager getAdManager(Context context) {
		if (sAdManager == null) {
			sAdManager = new AdManager(context);
		}
		return sAdManager;
	}
	
	public static String getVersion() {
		return SOFTWARE_VERSION;
	}

	public void setServer(String url) {
		mAdMission.setServer(url);
	}

	public void setSysInfo(String timezone, String mac, String cpuid, String firmware,
			String hardware, String type) {
		mAdMission.setSysInfo(timezone, mac, cpuid, firmware, hardware, type);
	}
	
	public void setSysInfoCode(String code, String key) {
		mAdMission.setSysInfoCode(code, key);
	}
	
	/**
	 * Returns 0 for null; registering the same object again returns its existing id, matched by
	 * reference, so the first two distinct callbacks get ids 1 and 2.
	 */
	public int setAdCallback(IAdCallback callback) {
		if (callback == null) {
			return 0;
		}
		
		int index = mGroup.indexOfValue(callback);
		if (index != -1) {
			// 已经设置过
			return mGroup.keyAt(index); // 直接返回
		}
		
		mGroupId++;
		mGroup.put(mGroupId, callback); // 不存在，保存映射关系
		
		return mGroupId;
	}
	
	/**
	 * Ids of a removed callback stay in the mPos lists; the event methods skip them because
	 * mGroup.get then returns null.
	 */
	public void removeAdCallback(IAdCallback callback) {
		// 未设置callback
		if (callback == null) {
			return;
		}
		
		int index = mGroup.indexOfValue(callback);
		if (index != -1) {
			// 删除
			mGroup.remove(mGroup.keyAt(index));
		}
		return;
	}
	
	public void addPosition(String position) {
		mAdMission.addPosition(position);
	}
	
	/**
	 * Fails without touching the mission if the id is not registered; a listener linked twice to
	 * the same position is stored once, so it gets one call per event.
	 */
	public boolean activePosition(int id, String position, int showtime) {
		if (mGroup.get(id) == null) {
			return false;
		}

		ArrayList<Integer> gp = mPos.get(position);
		if (gp == null) {
			gp = new ArrayList<Integer>();
			gp.add(id);
			mPos.put(position, gp);
		} else {
			if (gp.contains(id) == false) {
				gp.add(id);
			}
		}
		
		mAdMission.activePosition(position, showtime);
		return true;
	}
	
	/**
	 * Drops every listener link of the position before freezing it in the mission, so later events
	 * for it reach no one.
	 */
	public void freezePosition(String position) {
		ArrayList<Integer> gp = mPos.get(position);
		if (gp != null) {
			gp.clear();
		}
		mPos.remove(position);
		mAdMission.freezePosition(position);
	}
	
	public boolean showDetails(String position, String adId) {
		return mAdMission.showDetails(position, adId);
	}
	
	public int getTotal(String position) {
		return mAdMission.getTotal(position);
	}
	
	public String getStyle(String position) {
		return mAdMission.getStyle(position);
	}
	
	public int getActiveSize(String position) {
		return mAdMission.getActiveSize(position);
	}
	
	public int getActiveTime(String position) {
		return mAdMission.getActiveTime(position);
	}
	
	public void quitManager() {
		// 清理无效的关联
		Iterator<Map.Entry<String, ArrayList<Integer>>> iter 
		                                          = mPos.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ArrayList<Integer>> entry 
			                                    = iter.next();
			ArrayList<Integer> gp = entry.getValue();
			if (gp != null) {
				gp.clear();
			}
		}
		mPos.clear();
		mGroup.clear();
		mAdMission.quitAd();
		// Nulling the shared instance makes the next getAdManager build a new manager with a new
		// mission, and group ids start again at 1.
		sAdManager = null;
		System.gc();
	}
	
	public void setTimerInterval(int time) {
	   mAdMission.setTimerInterval(time);
	}
	
	public void setTimerEnable(boolean enable) {
	   mAdMission.setTimerEnable(enable);
	}
	
	@Override
	public void onLoadFinished(String pos, boolean result) {
		// Events for a position with no active links are dropped.
		ArrayList<Integer> gp = mPos.get(pos);
		if (gp == null) {
			return;
		}
		
		for (int i = 0; i < gp.size(); i++) {
			int id = gp.get(i);
			IAdCallback callback = mGroup.get(id);
			if (callback != null) {
				callback.onLoadFinished(pos, result);
			}
		}
	}

	@Override
	public void onAdActivated(int size, String position, boolean active,
							  String adId, String adName,
							  String adType, String info, int showtime, 
							  boolean detail) {
		ArrayList<Integer> gp = mPos.get(position);
		if (gp != null) {
			Log.d(TAG, "******onAdActivated callback size: " + gp.size());
			for (int i = 0; i < gp.size(); i++) {
				int id = gp.get(i);
				IAdCallback callback = mGroup.get(id);
				if (callback != null) {
					// The listener receives the arguments in its own order, plus the position's
					// style read back from the mission at call time.
					callback.onAdActivated(size, active, position, getStyle(position),
							adType, adId, info, showtime, detail);
				}
			}			
		}
	}

	@Override
	public void onDetailShow(int size, boolean result, String position, String adId,
						     String adType, String info) {
		ArrayList<Integer> gp = mPos.get(position);
		if (gp == null) {
			return;
		}
		
		for (int i = 0; i < gp.size(); i++) {
			int id = gp.get(i);
			IAdCallback callback = mGroup.get(id);
			if (callback != null) {
				callback.onDetailShow(size, result, position, adId, adType, info);
			}
		}
	}
	
	public interface IAdCallback {
		void onLoadFinished(String position, boolean result);
		void onAdActivated(int size, boolean active, String position, String style, 
                String adType, String adId, String info, int showtime, boolean detail);
		void onDetailShow(int size, boolean result, String position, String adId, 
						  String adType, String info);
	}

}
