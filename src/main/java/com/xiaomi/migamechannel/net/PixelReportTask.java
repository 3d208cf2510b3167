/*
 * Builds a GET URL carrying the encoded payload as parameter "j", then fetches it when run.
 */
package com.xiaomi.migamechannel.net;

class PixelReportTask implements Runnable
{
  String url;

  public PixelReportTask(String jsonCode) {
    this.url = System.getProperty("migamechannel.report.url", "https://stats.example/1px.gif") + "?ac=gm_channel&j=" + jsonCode;
  }

  @Override
  public void run() {
    HttpUtil.fetchUrl(url);
  }
}
