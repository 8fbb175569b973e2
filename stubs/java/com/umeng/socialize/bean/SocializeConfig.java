// Stand-in for the Umeng social SDK's SocializeConfig: finds the single-sign-on handler of a
// platform by the request code of its login activity.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    /**
     * No platform SDK is present, so no sign-on handler is ever registered: always null.
     */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
