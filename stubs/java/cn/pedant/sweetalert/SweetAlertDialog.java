// Stand-in for the SweetAlert dialog library (a fork that adds setCancelBg): an alert dialog with
// an optional type icon, a title, a content line and confirm / cancel buttons, all built in code.
package cn.pedant.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * With no listener set, either button dismisses the dialog, as in the real library, but without
 * its closing animation.
 */
public class SweetAlertDialog extends Dialog {
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private final ImageView customImage;
    private final TextView title;
    private final TextView content;
    private final Button confirmButton;
    private final Button cancelButton;
    private OnSweetClickListener confirmListener;
    private OnSweetClickListener cancelListener;

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float dp = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * dp);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        root.setMinimumWidth((int) (280 * dp));

        customImage = new ImageView(context);
        customImage.setVisibility(View.GONE);
        root.addView(customImage);
        View icon = typeIcon(context, alertType, dp);
        if (icon != null) {
            root.addView(icon);
        }

        title = new TextView(context);
        title.setTextSize(19);
        title.setTextColor(0xff575757);
        title.setGravity(Gravity.CENTER);
        title.setVisibility(View.GONE);
        root.addView(title);

        content = new TextView(context);
        content.setTextSize(15);
        content.setTextColor(0xff797979);
        content.setGravity(Gravity.CENTER);
        content.setPadding(0, pad / 2, 0, 0);
        content.setVisibility(View.GONE);
        root.addView(content);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, pad, 0, 0);
        cancelButton = new Button(context);
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setBackgroundColor(0xffd0d0d0);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(cancelListener);
            }
        });
        confirmButton = new Button(context);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setBackgroundColor(0xffff8a00);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(confirmListener);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(pad / 4, 0, pad / 4, 0);
        buttons.addView(cancelButton, lp);
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(lp));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * A mark for the error and success types, nothing for the others (a custom image
     * comes from setCustomImage).
     */
    private static View typeIcon(Context context, int type, float dp) {
        String mark;
        int color;
        if (type == ERROR_TYPE) {
            mark = "\u2715";
            color = 0xfff27474;
        } else if (type == SUCCESS_TYPE) {
            mark = "\u2713";
            color = 0xffa5dc86;
        } else {
            // Any other type shows no icon in this stub. The real library also has warning,
            // custom-image and progress types, each with its own view.
            return null;
        }
        // The icon here is a plain text mark that does not move. The real library draws its error
        // and success icons and animates them when the dialog shows.
        TextView icon = new TextView(context);
        icon.setText(mark);
        icon.setTextSize(40);
        icon.setTextColor(color);
        icon.setGravity(Gravity.CENTER);
        icon.setPadding(0, 0, 0, (int) (8 * dp));
        return icon;
    }

    private void click(OnSweetClickListener listener) {
        if (listener != null) {
            listener.onClick(this);
        } else {
            dismiss();
        }
    }

    public SweetAlertDialog setTitleText(String text) {
        title.setText(text);
        title.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        content.setText(text);
        content.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    /**
     * Showing a cancel text is what makes the cancel button appear.
     */
    public SweetAlertDialog setCancelText(String text) {
        cancelButton.setText(text);
        cancelButton.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setCancelBg(int resId) {
        cancelButton.setBackgroundResource(resId);
        return this;
    }

    public SweetAlertDialog setCustomImage(int resId) {
        customImage.setImageResource(resId);
        customImage.setVisibility(View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelListener = listener;
        return this;
    }

    public void dismissWithAnimation() {
        // This stub dismisses at once. The real library first plays a closing animation and
        // dismisses when it ends.
        dismiss();
    }
}
