package app.zenverio.com.ttcf.view;

import android.content.Intent;
import android.os.Bundle;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.view.fragments.LoginFragment;

/**
 * Hosts the login page. Started with the extra result=HomeActivity by screens that finished
 * themselves, it goes on to HomeActivity when it closes.
 */
public class LoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, new LoginFragment()).commit();
    }

    @Override
    public void finish() {
        if ("HomeActivity".equals(getIntent().getStringExtra("result"))) {
            startActivity(new Intent(this, HomeActivity.class));
        }
        super.finish();
    }
}
