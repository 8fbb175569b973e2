package app.zenverio.com.ttcf.controls.share;

import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.TTApplication;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Share result callback: tells the user in a toast how a share went.
 */
public class SharePopWindow {

    public static SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            String msg;
            if (eCode == StatusCode.SUCCESS) {
                msg = "分享成功";
            } else if (eCode == StatusCode.PLATFORM_UNAVAILABLE) {
                msg = "分享失败：未安装该应用或平台暂不可用";
            } else {
                msg = "分享失败 [" + eCode + "]";
            }
            TTTools.showToast(TTApplication.getAppContext(), msg);
        }
    };
}
