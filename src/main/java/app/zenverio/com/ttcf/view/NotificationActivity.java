package app.zenverio.com.ttcf.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens a pushed notification's content: brings HomeActivity forward, whose home tab opens the
 * page that PushReceiver stored.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent home = new Intent(this, HomeActivity.class);
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(home);
        finish();
    }
}
