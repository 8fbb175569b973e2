package app.zenverio.com.ttcf.model.update;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.zenverio.com.ttcf.R;

/**
 * Downloads the update at the "url" extra into the app's storage, showing the progress in a
 * notification, then hands the file to the system installer.
 */
public class DownloadService extends IntentService {
    private static final String CHANNEL = "update";
    private static final int NOTIFY_ID = 1;

    public DownloadService() {
        super("DownloadService");
    }

    public static File apkFile(Context context) {
        return new File(context.getFilesDir(), "update.apk");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "更新", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.app_icon).setContentTitle("正在下载新版本");
        File file = apkFile(this);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int done = 0;
            int shown = -1;
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                int percent = total > 0 ? done * 100 / total : 0;
                if (percent != shown) {
                    shown = percent;
                    nm.notify(NOTIFY_ID, builder.setProgress(100, percent, total <= 0).build());
                }
            }
            out.close();
            in.close();
        } catch (Exception e) {
            nm.notify(NOTIFY_ID, builder.setContentTitle("下载失败").setProgress(0, 0, false).build());
            return;
        }
        nm.cancel(NOTIFY_ID);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
    }
}
