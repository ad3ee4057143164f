// Stand-in for the RTC SDK's join credentials.
package com.ding.rtc;

public class DingRtcAuthInfo {
    public String appId;
    public String channelId;
    public String userId;
    public String token;
}
