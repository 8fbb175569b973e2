package app.zenverio.com.ttcf.controls.share;

import android.app.Activity;

import app.zenverio.com.ttcf.model.TTDataModel;

import com.umeng.socialize.controller.UMSocialService;

import org.json.JSONObject;

/**
 * The share service and what it shares: a title, a text and the link, which the server gives
 * through /user/sharemsg. shareUrl stays null until the first reply.
 */
public class UMShare {
    public static UMSocialService mController;
    public static String shareUrl;
    private static String shareTitle;
    private static String shareContent;

    public static void initShare(Activity activity) {
        if (mController == null) {
            mController = new UMSocialService();
        }
    }

    /**
     * Asks the server for the share message. A reply replaces the title, text and link (a missing
     * key keeps the old value) and applies them before the listener hears of it; errors go
     * straight to the listener.
     */
    public static void initShareMsg(final Activity activity, final TTDataModel.TTRequestListener listener) {
        TTDataModel.request("/user/sharemsg", null, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject json) {
                shareTitle = json.optString("title", shareTitle);
                shareContent = json.optString("content", shareContent);
                shareUrl = json.optString("url", shareUrl);
                initShareContent(activity);
                listener.onRecv(json);
            }

            @Override
            public void onError(String msg) {
                listener.onError(msg);
            }

            @Override
            public void onNetworkErr() {
                listener.onNetworkErr();
            }
        });
    }

    /**
     * Gives the share service the title, text and link known so far, one per line.
     */
    public static void initShareContent(Activity activity) {
        if (mController == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{shareTitle, shareContent, shareUrl}) {
            if (part != null && part.length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(part);
            }
        }
        mController.setShareContent(text.toString());
    }
}
