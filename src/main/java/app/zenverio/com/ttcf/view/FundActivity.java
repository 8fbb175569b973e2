package app.zenverio.com.ttcf.view;

import android.os.Bundle;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.view.fragments.FundFragment;

/**
 * Hosts the fund partner's pages. The FUND_URL extra is the page to open; without it the fund
 * page opens on its home. Back walks the page's history first.
 */
public class FundActivity extends BaseActivity {
    private FundFragment fund;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        fund = new FundFragment();
        String url = getIntent().getStringExtra("FUND_URL");
        if (url != null) {
            Bundle args = new Bundle();
            args.putString(FundFragment.WEB_URL, url);
            fund.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, fund).commit();
    }

    @Override
    public void onBackPressed() {
        if (!fund.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
