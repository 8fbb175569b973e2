package app.zenverio.com.ttcf.controls.baseinterface;

import android.view.View;

import app.zenverio.com.ttcf.model.TTTools;

/**
 * Forwards a click to onNoDoubleClick unless it repeats the previous one too quickly.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

    public abstract void onNoDoubleClick(View v);

    @Override
    public void onClick(View v) {
        if (!TTTools.isFastDoubleClick()) {
            onNoDoubleClick(v);
        }
    }
}
