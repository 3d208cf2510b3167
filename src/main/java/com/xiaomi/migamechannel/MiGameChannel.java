/*
 * Static facade that reports game events: Initialize stores the context, game id and channel, then
 * sends an "ini" record whose send result gates every later call. Login, BeforeRecharge,
 * AfterRecharge, UserLevelUpgrade and UploadDuration each start from the shared fields of
 * getJsonObject, set their own "t" type and extra keys, encode the JSON text as UTF-8 bytes with
 * PayloadEncoder and hand the result to ReportSender.send. Before acting, each public method after
 * Initialize compares sInitTime with the current DeviceInfo date string and reruns Initialize with
 * the stored arguments when they differ. setForegroundTime and UploadDuration share sStartTime to
 * measure a session length.
 */
package com.xiaomi.migamechannel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.migamechannel.net.ReportSender;
import com.xiaomi.migamechannel.device.DeviceInfo;
import com.xiaomi.migamechannel.device.PayloadEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class MiGameChannel {
  /**
   * Returns false without any report for a null context or an empty game id; otherwise the stored
   * state is overwritten even if the report later fails.
   */
  public static boolean Initialize(Context context, String gameId, String gameChannel)  {
	   	if (context == null) return false;
	   	if (TextUtils.isEmpty(gameId)) return false;
	    
	    // Kept for getJsonObject and for the automatic re-initialization in the other methods,
	    // which pass sContext back in.
	    sContext = context.getApplicationContext();
		sGameId = gameId;
		sGameChannel = gameChannel;
		// Recorded so later calls can detect that DeviceInfo.getDateString() has changed and
		// initialize again.
		sInitTime = DeviceInfo.getDateString();
		JSONObject obj = getJsonObject();
		
		try {
			obj.put("t", "ini");
			Log.e("KKKK" , obj.toString() );
			sJsonCode = PayloadEncoder.encode(obj.toString().getBytes("utf-8"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// sInitialized follows the send result, so a failed send, including one from an automatic
		// re-initialization, makes every other method return false until Initialize succeeds.
		sInitialized = ReportSender.send(sJsonCode);
	    
	    return sInitialized;    
	}
	    
	public static boolean Login(String userId, String userLevel) {
		if (!sInitialized) return false; 
		
		// re-initialize once the day has changed
		if (!sInitTime.equals(DeviceInfo.getDateString())) {
			if (!Initialize(sContext, sGameId, sGameChannel)) return false;	
		}
		
		// The user id and level are remembered so UploadDuration, which takes no arguments, can
		// include them in its report.
		sUserId = userId;
		sUserLevel = userLevel;
		
		JSONObject obj = getJsonObject();
	    
	    
	    try {
			obj.put("t", "hd"); 
			obj.put("u", userId);
			obj.put("l", userLevel);
			Log.e("KKKK" , obj.toString() );
			sJsonCode = PayloadEncoder.encode(obj.toString().getBytes("utf-8"));
		}catch (Exception e) {
			e.printStackTrace();
		}

		return ReportSender.send(sJsonCode);

	}
	    
	public static boolean BeforeRecharge(String userId, String userLevel, String productId) {
	    if (!sInitialized) return false;
		
		if (TextUtils.isEmpty(productId)) return false;
		
		if (!sInitTime.equals(DeviceInfo.getDateString())) {
			if (!Initialize(sContext, sGameId, sGameChannel)) return false;	
		}
		
		sUserId = userId;
		sUserLevel = userLevel;
		
		JSONObject obj = getJsonObject();
	  
	    
	    try {
			obj.put("t", "pay"); 
			obj.put("u", userId);
			obj.put("l", userLevel);
			obj.put("p", productId);
			obj.put("s", "before");
			Log.e("KKKK" , obj.toString() );
			sJsonCode = PayloadEncoder.encode(obj.toString().getBytes("utf-8"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	    

		return ReportSender.send(sJsonCode);
	}

	public static boolean AfterRecharge(String userId, String userLevel, String productId) {
		if (!sInitialized) return false;

		if (TextUtils.isEmpty(productId)) return false;
		
		if (!sInitTime.equals(DeviceInfo.getDateString())) {
			if (!Initialize(sContext, sGameId, sGameChannel)) return false;	
		}
		
		sUserId = userId;
		sUserLevel = userLevel;
		
		JSONObject obj = getJsonObject();
	   
	    
	    try {
			obj.put("t", "pay"); 
			obj.put("u", userId);
			obj.put("l", userLevel);
			obj.put("p", productId);
			obj.put("s", "suc");
			Log.e("KKKK" , obj.toString() );

			sJsonCode = PayloadEncoder.encode(obj.toString().getBytes("utf-8"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	    

		return ReportSender.send(sJsonCode);
	}
	    
	    
	public static boolean UserLevelUpgrade(String userId, String userLevel) {
		if (!sInitialized) return false;

		if (TextUtils.isEmpty(userId)) return false;
		if (TextUtils.isEmpty(userLevel)) return false;
		
		if (!sInitTime.equals(DeviceInfo.getDateString())) {
			if (!Initialize(sContext, sGameId, sGameChannel)) return false;	
		}
		
		sUserId = userId;
		sUserLevel = userLevel;
		
	
		JSONObject obj = getJsonObject();
	  
	    
	    try {
			obj.put("t", "up");
			obj.put("u", userId);
			obj.put("l", userLevel);
			Log.e("KKKK" , obj.toString() );

			sJsonCode = PayloadEncoder.encode(obj.toString().getBytes("utf-8"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	    

		return ReportSender.send(sJsonCode);


	}
	    
	    
	public static boolean setForegroundTime() {
		if (!sInitialized) return false;
		
		if (!sInitTime.equals(DeviceInfo.getDateString())) {
			if (!Initialize(sContext, sGameId, sGameChannel)) return false;	
		}
		// Only the first call after a reset sets the start, so repeated calls keep the earliest
		// time; the value is whole seconds since the epoch.
		if (sStartTime == 0) {
			sStartTime = System.currentTimeMillis() / 1000;
		}
		
		return true;
	}
	    
	    
	public static boolean UploadDuration() {
		// Without a prior setForegroundTime there is no start point, so nothing is sent.
		if (sStartTime == 0) return false;
		if (!sInitialized) return false;
		
		if (!sInitTime.equals(DeviceInfo.getDateString())) {
			if (!Initialize(sContext, sGameId, sGameChannel)) return false;	
		}

		long endTime = System.currentTimeMillis() / 1000;
		// Example: a start of 1000 and an end of 1090 give 90, sent as the string "90" under "p".
		long duration = endTime - sStartTime;
		
		JSONObject obj = getJsonObject();
	   
	    
	    try {
			obj.put("t", "ti"); 
			obj.put("u", sUserId);
			obj.put("l", sUserLevel);
			obj.put("c", String.valueOf(sStartTime));
			obj.put("le", String.valueOf(endTime));
			obj.put("p", String.valueOf(duration));
			Log.e("KKKK" , obj.toString() );

			sJsonCode = PayloadEncoder.encode(obj.toString().getBytes("utf-8"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared before sending, so the next setForegroundTime starts a new interval whether or
		// not the send succeeds.
		sStartTime = 0;

		return ReportSender.send(sJsonCode);
	}
	

	/**
	 * Builds the fields shared by every report; the "t" value here is only a default, since
	 * callers put their own "t" and JSONObject.put replaces an existing key.
	 */
	private static JSONObject getJsonObject() {
	    JSONObject obj = new JSONObject();
	    try {
	      obj.put("t", "ini");
	      obj.put("i", DeviceInfo.getDeviceId(sContext));
	      obj.put("ifa", "");
	      obj.put("g", sGameId);
	      obj.put("v", DeviceInfo.getAppVersionCode(sContext));
	      obj.put("sv", "1");
	      obj.put("ch", sGameChannel);
	      obj.put("pl", "a");
	      obj.put("ua", DeviceInfo.getBuildInfo());

	    }
	    catch (JSONException e)
	    {
	      e.printStackTrace();
	    }
	    return obj;
	  }

	
	private static long sStartTime = 0L;
	private static Context sContext;
 	private static String sJsonCode = "";
 	private static String sInitTime = "";
 	private static boolean sInitialized = false ;
 	
 	private static String sGameId = "";
 	private static String sGameChannel = "";
 	private static String sUserId = "";
 	private static String sUserLevel = "";
	
}
