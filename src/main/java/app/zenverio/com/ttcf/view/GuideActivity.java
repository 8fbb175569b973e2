package app.zenverio.com.ttcf.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.model.TTDataModel;

/**
 * The first-run guide. Its button records that this version's guide was seen and opens the home
 * screen.
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTDataModel.afterTutorial();
                startActivity(new Intent(GuideActivity.this, HomeActivity.class));
                finish();
            }
        });
    }
}
