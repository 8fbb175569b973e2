/*
 * Handles pass-through messages from the push SDK. The JSON payload's type and related fields are
 * stored in TTDataModel, and then a screen is chosen from the activity on top. If HomeActivity is
 * on top, NotificationActivity opens; otherwise WelcomActivity opens. The values are saved before
 * startActivity, so they are in place when the new screen starts. The notification helpers post
 * notifications whose clicks broadcast to NotificationReceiver. That receiver makes the same
 * top-activity check through the shared getCurrentActivityName.
 */
package app.zenverio.com.ttcf.model;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.NotificationActivity;
import app.zenverio.com.ttcf.view.WelcomActivity;

import com.igexin.sdk.PushManager;

import java.util.List;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    /**
     * Action name that broadcastMessage puts on its intent.
     */
    private static final String BROADCAST_KEY = "GETUI.CLIENTID.RECEIVED";
    public StringBuilder payloadData;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Rebuilt on every broadcast, so data from an earlier push is never carried over.
        payloadData = new StringBuilder();
        byte[] payload = bundle.getByteArray("payload");
        // Missing ids fall back to the literal text "null" rather than a null reference.
        String taskid = bundle.getString("taskid", "null");
        String messageid = bundle.getString("messageid", "null");
        // A missing action reads as 0 and lands in the default branch, which does nothing.
        int action = bundle.getInt("action");
        switch (action) {
            case 10001://透传消息
                // 第三方回执调用接口
                PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                if (payload != null) {
                    // The bytes are decoded with the platform default charset, which on Android is
                    // UTF-8.
                    String data = new String(payload);
                    payloadData.append(data);
                    payloadData.append("\n");
                    handlerNotify(context, payloadData.toString());
                }
                break;
            default:
                break;
        }
    }

    /***
     * 处理服务端推送过来的消息，保存推送类型后打开对应页面
     * @param context
     * @param msg
     */
    private void handlerNotify(Context context, String msg) {
        Intent intent = new Intent();
        String className = getCurrentActivityName(context).getClassName();
        try {
            JSONObject json = new JSONObject(msg);
            String type = json.getString("type");
            // Every key is reset to "none" first, and only the field matching the type is then
            // overwritten. Example: {"type":"presale","productID":"42"} leaves type=presale,
            // url=none, productID=42 and invite=none.
            TTDataModel.saveValue("type", type);
            TTDataModel.saveValue("url", "none");
            TTDataModel.saveValue("productID", "none");
            TTDataModel.saveValue("invite", "none");
            // An empty type still stores the reset values, but no screen is started.
            if (!TextUtils.isEmpty(type)) {
                if (type.compareTo("message") == 0) {//活动，网页连接
                    String path = json.getString("url");
                    TTDataModel.saveValue("url", path);
                } else if (type.compareTo("presale") == 0) {//预售，跳转详情
                    String productID = json.getString("productID");
                    TTDataModel.saveValue("productID", productID);
                } else if (type.compareTo("invite") == 0) {//邀请
                    //do nothing
                }
                // compareTo returning 0 is plain string equality against the full class name.
                if ("app.zenverio.com.ttcf.view.HomeActivity".compareTo(className) == 0) {
                    intent.setClass(context, NotificationActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                    // non-Activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    intent = new Intent(context, WelcomActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

            }
        } catch (Exception e) {
            // Reached, for example, when "type", "url" or "productID" is absent. A type already
            // saved before the failing lookup is overwritten with "none" here.
            TTDataModel.saveValue("type", "none");
            TTDataModel.saveValue("url", "none");
            TTDataModel.saveValue("productID", "none");
            intent = new Intent(context, WelcomActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Puts the client id under the extra key that initNotificiotn reads.
     */
    private void broadcastMessage(Context context, String cid) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_KEY);
        broadcastIntent.putExtra("getui_client_id", cid);
    }

    private void initNotificiotn(Context context, Intent intent) {
        //点击新建一个广播，广播里面接收然后再做其他事情
        Intent receiverIntent = new Intent(context, NotificationReceiver.class);
        // PendingIntent matching ignores extras. This one shares request code 0 and target with
        // initMyNotification's, so FLAG_UPDATE_CURRENT replaces the extras of any existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // A missing client id falls back to the placeholder text shown as title and ticker.
        String cid = intent.getExtras().getString("getui_client_id", "什么都没有");
        builder.setContentTitle(cid).setTicker(cid).setContentText("setContentText").setContentInfo("setContentInfo").
                setContentIntent(pendingIntent).setSmallIcon(R.drawable.app_icon);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Ids 2 and 3 differ, so this notification and initMyNotification's can be shown together;
        // reusing an id replaces the earlier one.
        manager.notify(2, notification);

    }

    private void initMyNotification(Context context, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Intent receiverIntent = new Intent(context, NotificationReceiver.class);
        // These extras are the ones saveNotification reads when deciding what to store.
        receiverIntent.putExtra("from_notification", true);
        receiverIntent.putExtra("web_url", "http://203.0.113.10/ttcf/index.php/category/cg/article?id=17");
        receiverIntent.putExtra("push_type", "web_url");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setTicker("ticker");
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        int icon = R.drawable.app_icon;
        String title = "示例应用通知标题";
        String content = "示例应用通知内容示例应用通知内容示例应用通知内容示例应用通知内容示例应用通知内容示例应用通知内容";
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification);
        remoteViews.setImageViewResource(R.id.layout_notification_icon, icon);
        remoteViews.setTextViewText(R.id.layout_notification_title, title);
        remoteViews.setTextViewText(R.id.layout_notification_content, content);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Setting contentView after build makes the custom layout replace the builder's default
        // content.
        notification.contentView = remoteViews;
        notification.contentIntent = pendingIntent;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(3, notification);
    }

    private void saveNotification(Intent intent) {
        // Reset first, so a non-click intent always leaves "none". A click with web_url "a" stores
        // "url:a", and a click without web_url stores "url:none".
        TTDataModel.saveValue("Click_Notification", "none");
        if (intent != null && intent.getExtras() != null) {
            boolean isClicked = intent.getExtras().getBoolean("from_notification", false);
            if (isClicked) {
                String url = intent.getExtras().getString("web_url", "none");
                if (!TextUtils.isEmpty(url)) {
                    TTDataModel.saveValue("Click_Notification", "url:" + url);
                }
            }
        }
    }

    /**
     * 接收通知点击事件的广播
     */
    public static class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            notifictionClick(context, intent);
        }

        /***
         * 通知被点击，处理接收广播过来的信息
         * @param msg
         */
        private void notifictionClick(Context context, Intent msg) {
            //判断当前的Activity是哪一个
            String className = getCurrentActivityName(context).getClassName();
            // When HomeActivity is on top, the broadcast intent itself is retargeted, so its
            // extras reach NotificationActivity; setFlags replaces any flags it had.
            if ("app.zenverio.com.ttcf.view.HomeActivity".compareTo(className) == 0) {
                //当前主页，切换界面
                msg.setClass(context, NotificationActivity.class);
                msg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(msg);
            } else {
                //其他页面，切回主页
                Intent intent = new Intent(context, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

    }


    /**
     * 当前在最上面的Activity
     *
     * @param context
     * @return
     */
    public static ComponentName getCurrentActivityName(Context context) {
        ActivityManager.RunningTaskInfo info;
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the most recent task; with none, or a task without a
        // top activity, no activity is on top. On newer Android versions the result is limited to
        // the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks.isEmpty() || tasks.get(0).topActivity == null)
            return new ComponentName(context.getPackageName(), "");
        info = tasks.get(0);
        return info.topActivity;//当前activity
    }

}
