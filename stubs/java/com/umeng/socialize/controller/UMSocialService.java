// Stand-in for the Umeng social SDK's UMSocialService (the share service itself can't be had
// here): it keeps the share content, and a share, having no platform to go to, reports at once
// that the platform is not available.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class UMSocialService {
    private final SocializeConfig config = new SocializeConfig();
    /** What a platform would be sent. */
    private String shareContent;

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        if (listener != null) {
            listener.onStart();
            listener.onComplete(platform, StatusCode.PLATFORM_UNAVAILABLE, new SocializeEntity());
        }
    }
}
