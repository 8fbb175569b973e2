// Stand-in for the Umeng social SDK's StatusCode: the result codes of a share.
package com.umeng.socialize.bean;

public class StatusCode {
    public static final int SUCCESS = 200;
    /** The platform's app is not installed or the platform cannot be reached. */
    public static final int PLATFORM_UNAVAILABLE = 40000;
}
