/*
 * Runs on the IntentService worker thread. It streams the address in the "url" extra into
 * update.apk under the app's private files directory, replacing any earlier copy, then opens the
 * system installer on that file through a FileProvider content URI. Any exception during the
 * download returns at once, and no installer starts.
 */
package app.zenverio.com.ttcf.model.update;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the update at the "url" extra into the app's storage, then hands the file to the
 * system installer.
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(getFilesDir(), "update.apk");
        try {
            InputStream in = new URL(intent.getStringExtra("url")).openStream();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which ends the copy.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            return;
        }
        // The authority is the package name plus ".fileprovider". The installer reads the file
        // through this content URI under the read grant added below.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because a Service has no task of its own to start an activity into.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
    }
}
