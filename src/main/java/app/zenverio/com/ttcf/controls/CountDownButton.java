package app.zenverio.com.ttcf.controls;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button for requesting an SMS code: beginCountDown disables it and counts 60 seconds down on its
 * face, then it comes back enabled with its own text.
 */
public class CountDownButton extends Button {
    private static final long TOTAL_MS = 60 * 1000;

    private CountDownTimer timer;
    private CharSequence normalText;

    public CountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void beginCountDown() {
        if (timer == null) {
            normalText = getText();
        } else {
            timer.cancel();
        }
        super.setEnabled(false);
        setText(TOTAL_MS / 1000 + "秒后重发");
        timer = new CountDownTimer(TOTAL_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setText((millisUntilFinished + 999) / 1000 + "秒后重发");
            }

            @Override
            public void onFinish() {
                finishCountDown();
            }
        };
        timer.start();
    }

    /**
     * Stops the countdown and gives the button back its text, enabled.
     */
    public void finishCountDown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            setText(normalText);
        }
        super.setEnabled(true);
    }

    /**
     * Callers re-enable the button when the code request fails, so the user can ask again; that
     * also ends a running countdown.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled && timer != null) {
            finishCountDown();
        } else {
            super.setEnabled(enabled);
        }
    }
}
