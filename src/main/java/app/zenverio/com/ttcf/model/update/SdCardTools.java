package app.zenverio.com.ttcf.model.update;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Appends text to a file on external storage. Called from error paths, so it never throws.
 */
public class SdCardTools {

    public static void writeFileSdcardFile(String fileName, String text) {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            FileOutputStream out = new FileOutputStream(file, true);
            out.write((text + "\n").getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
