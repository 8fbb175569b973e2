/*
 * Puts a GestureContentView in setting mode into the gesture container and handles each finished
 * pattern in its callback. The first pattern is kept in mFirstCode and previewed in the
 * LockIndicator; the next one is compared with it. A match saves the code and closes the screen,
 * while a mismatch clears the preview and shows a red, shaking tip.
 */
package app.zenverio.com.ttcf.controls.gesture;

import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.gesture.widget.GestureContentView;
import app.zenverio.com.ttcf.controls.gesture.widget.GestureDrawline;
import app.zenverio.com.ttcf.controls.gesture.widget.LockIndicator;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.BaseActivity;

/**
 * Sets the gesture lock: the pattern is drawn twice, and when both match it is stored as the
 * "gesture" value and the screen closes.
 */
public class GestureEditActivity extends BaseActivity {
    private TextView mTextTip;
    private LockIndicator mLockIndicator;
    private GestureContentView mGestureContentView;
    /** The first drawing, or null while it is still to be drawn. */
    private String mFirstCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_edit);
        mTextTip = (TextView) findViewById(R.id.text_tip);
        mLockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);
        FrameLayout container = (FrameLayout) findViewById(R.id.gesture_container);

        // false turns verification off, so only onGestureCodeInput gets called and the two check
        // callbacks can stay empty.
        mGestureContentView = new GestureContentView(this, false, "",
                new GestureDrawline.GestureCallBack() {
                    @Override
                    public void onGestureCodeInput(String inputCode) {
                        // Clears the pad at once after every drawing, so the next one starts blank
                        // whatever the outcome.
                        mGestureContentView.clearDrawlineState(0L);
                        if (mFirstCode == null) {
                            mFirstCode = inputCode;
                            mLockIndicator.setPath(inputCode);
                            // Sets the tip back to black, since an earlier mismatch may have
                            // turned it red.
                            mTextTip.setTextColor(getResources().getColor(R.color.ttblack));
                            mTextTip.setText("请再次绘制解锁图案");
                        } else if (mFirstCode.equals(inputCode)) {
                            // Reached only when equals matched the whole first code, so the same
                            // cells in another order count as a mismatch.
                            TTDataModel.saveValue("gesture", inputCode);
                            TTTools.showToast(GestureEditActivity.this, "手势密码设置成功");
                            finish();
                        } else {
                            // A mismatch starts over from the first drawing.
                            mFirstCode = null;
                            mLockIndicator.setPath("");
                            showError("与上次绘制不一致,请重新绘制");
                        }
                    }

                    @Override
                    public void checkedSuccess() {
                    }

                    @Override
                    public void checkedFail() {
                    }
                });
        // The pad shows only once it is added to the container.
        mGestureContentView.setParentView(container);
    }

    private void showError(String text) {
        // The red colour stays until the next first drawing sets the tip back to black.
        mTextTip.setTextColor(getResources().getColor(R.color.darkred));
        mTextTip.setText(text);
        mTextTip.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }
}
