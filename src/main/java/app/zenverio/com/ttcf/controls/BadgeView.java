/*
 * Builds a compact badge entirely in code: a darkred rounded background, small white centred text
 * and a minimum width, with no layout attributes needed.
 */
package app.zenverio.com.ttcf.controls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;

/**
 * Small round badge with white text, e.g. an unread count.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(context.getResources().getColor(R.color.darkred));
        // The 8dp radius is half of the 16dp minimum width set below, and padding is only
        // horizontal, so longer text widens the badge rather than making it taller.
        bg.setCornerRadius(WidgetUtil.Dp2Px(context, 8));
        setBackgroundDrawable(bg);
        setTextColor(context.getResources().getColor(R.color.white));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setMinWidth(WidgetUtil.Dp2Px(context, 16));
        int pad = WidgetUtil.Dp2Px(context, 4);
        setPadding(pad, 0, pad, 0);
    }
}
