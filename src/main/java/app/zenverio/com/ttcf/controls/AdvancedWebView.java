package app.zenverio.com.ttcf.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The fund page's web view: a TTWebView, used through the plain WebView API.
 */
public class AdvancedWebView extends TTWebView {

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
