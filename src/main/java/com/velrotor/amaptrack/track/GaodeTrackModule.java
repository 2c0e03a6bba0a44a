/*
 * Bridges JavaScript calls to the track SDK. Each request method builds the SDK request from its
 * arguments and passes the GaodeTrackManager singleton as listener, so results arrive through the
 * callback registered by setOnTrackListener, not as return values. Most methods reach the client
 * through the singleton, so init or initTrack has to run first. Before that the client is null and
 * those calls throw. createNotification supplies the notification that startTrack attaches to the
 * tracking service.
 */
package com.velrotor.amaptrack.track;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.amap.api.track.AMapTrackClient;
import com.amap.api.track.TrackParam;
import com.amap.api.track.query.model.AddTerminalRequest;
import com.amap.api.track.query.model.AddTrackRequest;
import com.amap.api.track.query.model.DistanceRequest;
import com.amap.api.track.query.model.HistoryTrackRequest;
import com.amap.api.track.query.model.LatestPointRequest;
import com.amap.api.track.query.model.QueryTerminalRequest;
import com.amap.api.track.query.model.QueryTrackRequest;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class GaodeTrackModule extends UniModule {

  /**
   * Static privacy calls that need only a context, not an initialized client.
   */
  @UniJSMethod
  public void updatePrivacyShow(boolean isContains, boolean isShow) {
    AMapTrackClient.updatePrivacyShow(mUniSDKInstance.getContext(), isContains, isShow);
  }

  @UniJSMethod
  public void updatePrivacyAgree(boolean isAgree) {
    AMapTrackClient.updatePrivacyAgree(mUniSDKInstance.getContext(), isAgree);
  }

  /**
   * Same as initTrack; both delegate with the instance's context.
   */
  @UniJSMethod
  public void init(long sid) {
    GaodeTrackManager.getInstance().initTrack(sid, mUniSDKInstance.getContext());
  }

  @UniJSMethod
  public void initTrack(long sid) {
    GaodeTrackManager.getInstance().initTrack(sid, mUniSDKInstance.getContext());
  }

  @UniJSMethod
  public void unInitTrack() {
    GaodeTrackManager.getInstance().unInitTrack();
  }

  @UniJSMethod
  public void setCustomAttribute(Map<String, String> attr) {
    GaodeTrackManager.getInstance().setCustomAttribute(attr);
  }

  /**
   * The response arrives as "onCreateTerminalCallback" on the registered JavaScript callback.
   */
  @UniJSMethod
  public void addTerminal(long sid, String name) {
    // 构建Terminal请求
    AddTerminalRequest addTerminalRequest = new AddTerminalRequest(name, sid);
    // 调用创建Terminal接口
    getAMapTrackClient().addTerminal(addTerminalRequest, GaodeTrackManager.getInstance());
  }

  /**
   * The response arrives as "onAddTrackCallback".
   */
  @UniJSMethod
  public void addTrack(long sid, long terminal) {
    // 构建AddTrackRequest请求
    AddTrackRequest aTrackRequest = new AddTrackRequest(sid, terminal);
    // 调用接口
    getAMapTrackClient().addTrack(aTrackRequest, GaodeTrackManager.getInstance());
  }

  /**
   * One of the few methods that return a value directly, read from the current client.
   */
  @UniJSMethod(uiThread = false)
  public long getTrackId() {
    return getAMapTrackClient().getTrackId();
  }

  @UniJSMethod(uiThread = false)
  public String getVersion() {
    return AMapTrackClient.getVersion();
  }

  /**
   * Arguments go to DistanceRequest in the same order. The response arrives as
   * "onDistanceCallback".
   */
  @UniJSMethod
  public void queryDistance(
      long sid,
      long tid,
      long startTime,
      long endTime,
      long trid,
      int correctionType,
      int pageSize,
      int pageNum) {
    // 构建查询距离请求
    DistanceRequest distanceRequest =
        new DistanceRequest(sid, tid, startTime, endTime, trid, correctionType, pageSize, pageNum);
    // 调用查询距离接口
    getAMapTrackClient().queryDistance(distanceRequest, GaodeTrackManager.getInstance());
  }

  /**
   * Here trackId is a String; the response arrives as "onHistoryTrackCallback".
   */
  @UniJSMethod
  public void queryHistoryTrack(
      long sid,
      long tid,
      long startTime,
      long endTime,
      int terminal,
      int pageSize,
      int pageNum,
      int correctionType,
      int recoupType,
      int sortType,
      String trackId) {
    // 构建请求
    HistoryTrackRequest historyTrackRequest =
        new HistoryTrackRequest(
            sid,
            tid,
            startTime,
            endTime,
            terminal,
            pageSize,
            pageNum,
            correctionType,
            recoupType,
            sortType,
            trackId);
    // 调用历史轨迹接口
    getAMapTrackClient().queryHistoryTrack(historyTrackRequest, GaodeTrackManager.getInstance());
  }

  /**
   * The response arrives as "onLatestPointCallback".
   */
  @UniJSMethod
  public void queryLatestPoint(
      long sid, long tid, long cloudId, int correctionType, String trackId) {
    // 构建查询最新点请求
    LatestPointRequest latestPointRequest =
        new LatestPointRequest(sid, tid, cloudId, correctionType, trackId);
    // 调用接口
    getAMapTrackClient().queryLatestPoint(latestPointRequest, GaodeTrackManager.getInstance());
  }

  /**
   * The response arrives as "onQueryTerminalCallback", which also shows whether the named terminal
   * exists.
   */
  @UniJSMethod
  public void queryTerminal(long sid, String name) {
    // 构建查询terminal请求
    QueryTerminalRequest queryTerminalRequest = new QueryTerminalRequest(sid, name);
    // 调用接口
    getAMapTrackClient().queryTerminal(queryTerminalRequest, GaodeTrackManager.getInstance());
  }

  /**
   * Here trackId is an int, unlike the String in queryHistoryTrack. The response arrives as
   * "onQueryTrackCallback".
   */
  @UniJSMethod
  public void queryTerminalTrack(
      long sid,
      long tid,
      long startTime,
      long endTime,
      long terminal,
      int correctionType,
      int pageSize,
      int pageNum,
      int recoupType,
      int sortType,
      int trackId,
      int filter,
      int supplementMode,
      int head) {
    // 构建查询轨迹请求
    QueryTrackRequest queryTrackRequest =
        new QueryTrackRequest(
                sid
              , tid
              , startTime
              , endTime
              , terminal
              , correctionType
              , pageSize
              , pageNum
              , recoupType
              , sortType
              , trackId
              , filter
              , supplementMode
              , head);
    // 调用接口
    getAMapTrackClient().queryTerminalTrack(queryTrackRequest, GaodeTrackManager.getInstance());
  }

  /**
   * Client settings like this apply only to the current client. A later initTrack with a new sid
   * builds a client without them.
   */
  @UniJSMethod
  public void setCacheSize(int cacheSize) {
    getAMapTrackClient().setCacheSize(cacheSize);
  }

  @UniJSMethod
  public void setInterval(int gatherInterval, int packInterval) {
    getAMapTrackClient().setInterval(gatherInterval, packInterval);
  }

  @UniJSMethod
  public void setLocationMode(int locationMode) {
    getAMapTrackClient().setLocationMode(locationMode);
  }

  /**
   * Must come after init, because the manager registers itself on the current client.
   */
  @UniJSMethod
  public void setOnTrackListener(UniJSCallback trackCallback) {
    GaodeTrackManager.getInstance().setOnTrackListener(trackCallback);
  }

  @UniJSMethod
  public void setProtocolType(int protocolType) {
    getAMapTrackClient().setProtocolType(protocolType);
  }

  @UniJSMethod
  public void setTrackId(long trid) {
    getAMapTrackClient().setTrackId(trid);
  }

  @UniJSMethod
  public void startGather() {
    getAMapTrackClient().startGather(GaodeTrackManager.getInstance());
  }

  /**
   * A fresh notification is built on each start. The status arrives as "onStartTrackCallback".
   */
  @UniJSMethod
  public void startTrack(long sid, long tid, long trid) {
    TrackParam trackParam = new TrackParam(sid, tid);
    trackParam.setTrackId(trid);
    trackParam.setNotification(createNotification(mUniSDKInstance.getContext()));
    getAMapTrackClient().startTrack(trackParam, GaodeTrackManager.getInstance());
  }

  @UniJSMethod
  public void stopGather() {
    getAMapTrackClient().stopGather(GaodeTrackManager.getInstance());
  }

  /**
   * Uses the same sid, tid and trid as startTrack; no notification is needed to stop.
   */
  @UniJSMethod
  public void stopTrack(long sid, long tid, long trid) {
    TrackParam trackParam = new TrackParam(sid, tid);
    trackParam.setTrackId(trid);
    getAMapTrackClient().stopTrack(trackParam, GaodeTrackManager.getInstance());
  }

  /**
   * Returns null before init or after unInitTrack.
   */
  private AMapTrackClient getAMapTrackClient() {
    return GaodeTrackManager.getInstance().getMapTrackClient();
  }

  /**
   * Unlike NotificationUtil, this uses a fixed channel ID and low importance. Creating the channel
   * again with the same ID on each call does not duplicate it.
   */
  private Notification createNotification(Context context) {
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel notificationChannel =
          new NotificationChannel(
              "CHANNEL_ID_SERVICE_RUNNING", "app service", NotificationManager.IMPORTANCE_LOW);
      notificationManager.createNotificationChannel(notificationChannel);
      builder =
          new Notification.Builder(context.getApplicationContext(), "CHANNEL_ID_SERVICE_RUNNING");
    } else {
      builder = new Notification.Builder(context.getApplicationContext());
    }
    Intent nfIntent = new Intent(context, PandoraEntryActivity.class);
    // Tapping the notification brings an existing entry activity to the front rather than stacking
    // a new copy.
    nfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // If the package lookup fails, the icon stays 0 and the default app name is used.
    int resourceId = 0;
    String appName = "应用";
    try {
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      resourceId = packageInfo.applicationInfo.icon;
      int labelRes = packageInfo.applicationInfo.labelRes;
      appName = context.getResources().getString(labelRes);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // FLAG_IMMUTABLE keeps the tap intent from being altered by whoever fires it.
    builder.setContentIntent(PendingIntent.getActivity(context, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE))
        .setSmallIcon(resourceId)
        .setContentTitle(appName)
        .setContentText("猎鹰sdk运行中");
    return builder.build();
  }
}
