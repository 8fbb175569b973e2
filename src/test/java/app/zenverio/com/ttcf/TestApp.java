package app.zenverio.com.ttcf;

import app.zenverio.com.ttcf.view.TTApplication;

/**
 * The app as it starts, pointed at the stub server first: TTDataModel reads ttcf.host once.
 */
public class TestApp extends TTApplication {
    @Override
    public void onCreate() {
        Backend.server();
        super.onCreate();
    }
}
