/*
 * Shows an amount that grows through the day as a counting animation. setValues sets a fixed base
 * and the gain for a whole day. startIncrease first animates, over one second, from the base up to
 * the share of that gain reached by the current local time. After that, each finished one-second
 * step starts the next, which ends at the share expected one second later. The stop flag and the
 * animator field, which every step replaces, link the chain, so stopIncrease cancels whichever
 * step is running.
 */
package app.zenverio.com.ttcf.controls;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;

import java.util.Calendar;

public class AssetsIncrease extends RelativeLayout {
    /**
     * Amounts are in units of 1/100000 as shown by setAmountText. baseValue is always added under
     * the animated part, and addValue is the gain over a full day of 86400 seconds.
     */
    private long baseValue;
    private long addValue;
    private TextView titleHeader;
    public TextView secondText;
    public TextView secondTitle;
    public ImageView imageArrow;
    /**
     * End value of the last step, or 0 to mark that the next step is the first one, which jumps
     * from zero to the time-of-day share.
     */
    private long beginValue;
    public TextView leftHeader;
    public ImageView leftCalendar;

    public AssetsIncrease(Context context) {
        super(context);
        init();
    }

    public AssetsIncrease(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AssetsIncrease(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.home_view_item_count, this);
        leftHeader = (TextView) findViewById(R.id.left_text);
        titleHeader = (TextView) findViewById(R.id.title_text);
        leftCalendar = (ImageView) findViewById(R.id.leftcalendar);
        secondTitle = (TextView) findViewById(R.id.second_title);
        secondText = (TextView) findViewById(R.id.second_text);
        imageArrow = (ImageView) findViewById(R.id.icon_arrow);
    }

    public void addRightClickListner(View.OnClickListener listener) {
        findViewById(R.id.home_view_item_count_bzz_ll).setOnClickListener(listener);
    }

    /**
     * Only stores the numbers and resets the step chain; the display changes once startIncrease
     * runs or the next step begins.
     */
    public void setValues(long baseValue, long increaseValue) {
        this.baseValue = baseValue;
        this.addValue = increaseValue;
        beginValue = 0;
    }

    private void setAmountText(TextView tv, long amount) {
        // Splits into whole units and five decimals, so 1234567 becomes "12.34567".
        String head = String.format("%d.%05d", amount / 100000, amount % 100000);
        SpannableString msp = new SpannableString(head);
        msp.setSpan(new TypefaceSpan("sans"), 0, msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Short strings get the larger sizes. In each case the last three characters are drawn
        // smaller, so "12.34567" shows "12.34" at 40sp and "567" at 26sp.
        if (head.length() < 14) {
            msp.setSpan(new AbsoluteSizeSpan(40, true), 0, msp.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            msp.setSpan(new AbsoluteSizeSpan(26, true), msp.length() - 3, msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            msp.setSpan(new AbsoluteSizeSpan(32, true), 0, msp.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            msp.setSpan(new AbsoluteSizeSpan(24, true), msp.length() - 3, msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(msp);
    }

    public void startIncrease() {
        stop = false;
        beginValue = 0;
        // Cancelling a running ValueAnimator also fires onAnimationEnd. Because stop is now false,
        // the listener calls startAmountChange, which restarts from the first step. Starting
        // directly here as well would run two chains.
        if (animator.isRunning()) {
            animator.cancel();
        } else {
            startAmountChange();
        }
    }

    public void stopIncrease() {
        stop = true;
        // The cancel fires onAnimationEnd, which sees stop set and ends the chain.
        if (animator.isRunning()) {
            animator.cancel();
        }
    }

    /**
     * Starts as an idle animator so the isRunning checks work before the first step.
     */
    ValueAnimator animator = new ValueAnimator();
    private boolean stop = false;

    private void startAmountChange() {
        int sec = getCurrentSeconds();//seconds
        //当前秒第一次变化
        if (beginValue == 0) {
            // For example, addValue 864000 at noon (sec 43200) gives 432000, animated up from 0.
            // If the result is 0, the next step again counts as the first.
            this.beginValue = addValue * sec / SECONDS_PER_DAY;
            beginAmountAnimation(0, beginValue, 1);
        } else {
            // Continuing that example, the next step ends at 864000 * 43201 / 86400 = 432010.
            long nextVal = addValue * (sec + 1) / SECONDS_PER_DAY;//预计下一秒在当前的值
            beginAmountAnimation(beginValue, nextVal, 1);
            beginValue = nextVal;
        }
    }

    /**
     * The parameters shadow the fields. durations is in seconds and becomes milliseconds for
     * setDuration. Each call replaces the animator field, so stop and start act on the newest
     * step.
     */
    private void beginAmountAnimation(long beginValue, long endValue, long durations) {
        animator = new ValueAnimator();
        animator.setObjectValues(beginValue, endValue);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Long animatedValue = (Long) animation.getAnimatedValue();
                setAmountText(titleHeader, baseValue + animatedValue);
            }
        });
        // Long is not a type ValueAnimator interpolates by default, so object values need this
        // evaluator. It rounds to the nearest unit, in double so that large amounts stay exact.
        animator.setEvaluator(new TypeEvaluator<Long>() {
            public Long evaluate(float fraction, Long startValue, Long endValue) {
                return Math.round(startValue + ((endValue - startValue) * (double) fraction));
            }
        });
        animator.addListener(new AnimationListener());
        animator.setDuration(1000 * durations);
        animator.start();
    }

    class AnimationListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The step chain is driven from here: each end starts the next one-second step unless
            // stopIncrease set the flag.
            if (!stop)
                startAmountChange();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    static final int SECONDS_PER_DAY = 86400;

    /**
     * Seconds since local midnight from the default Calendar, for example 13:05:09 gives 47109.
     */
    private int getCurrentSeconds() {
        Calendar c = Calendar.getInstance();
        int HOUR_OF_DAY = c.get(Calendar.HOUR_OF_DAY);
        int MINUTE = c.get(Calendar.MINUTE);
        int SECOND = c.get(Calendar.SECOND);
        return HOUR_OF_DAY * 3600 + MINUTE * 60 + SECOND;
    }


}
