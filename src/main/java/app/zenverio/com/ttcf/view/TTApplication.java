package app.zenverio.com.ttcf.view;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import app.zenverio.com.ttcf.BuildConfig;
import app.zenverio.com.ttcf.model.TTDataModel;

/**
 * Keeps the application context for the static helpers, and starts the data model and the
 * image loader once per process.
 */
public class TTApplication extends Application {
    public static boolean DEBUG = BuildConfig.DEBUG;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        TTDataModel.init();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }

    public static Context getAppContext() {
        return context;
    }

    public static String getChannel() {
        return BuildConfig.FLAVOR;
    }

    public static String getVersionName() {
        return TTDataModel.getVersion();
    }
}
