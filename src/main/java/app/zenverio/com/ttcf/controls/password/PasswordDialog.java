package app.zenverio.com.ttcf.controls.password;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.TTNumberKeyboard;

/**
 * Pay-password dialog: the keypad of TTNumberKeyboard under a header with the amount, an optional
 * description and six dots. The sixth digit closes the dialog and hands the password to
 * InputDialogListener.onOK; closing it otherwise (close key, back, outside) calls
 * InputDialogCloseListner.onClose.
 */
public class PasswordDialog extends TTNumberKeyboard {
    private static final int PASSWORD_LENGTH = 6;

    public interface InputDialogListener {
        void onOK(String password);
    }

    public interface InputDialogCloseListner {
        void onClose();
    }

    /** Shown as the amount to pay; set before show(). */
    public String payAmount;
    /** Shown under the amount when not empty; set before show(). */
    public String payDesc;

    private InputDialogListener mListener;
    private InputDialogCloseListner mCloseListener;
    private StringBuilder password = new StringBuilder();
    private GridPasswordView passwordView;

    public PasswordDialog(Context context, int theme, int resLayout) {
        super(context, theme, resLayout);
        setKeyboradClick(new OnKeykoradClick() {
            @Override
            public void onSelect(String key) {
                if (password.length() >= PASSWORD_LENGTH) {
                    return;
                }
                password.append(key);
                passwordView.setPassword(password.toString());
                if (password.length() == PASSWORD_LENGTH) {
                    dismiss();
                    if (mListener != null) {
                        mListener.onOK(password.toString());
                    }
                }
            }

            @Override
            public void onClose() {
                cancel();
            }

            @Override
            public void onBack() {
                if (password.length() > 0) {
                    password.deleteCharAt(password.length() - 1);
                    passwordView.setPassword(password.toString());
                }
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCloseListener != null) {
                    mCloseListener.onClose();
                }
            }
        });
    }

    public void setListener(InputDialogListener listener) {
        mListener = listener;
    }

    public void setmCloseListener(InputDialogCloseListner closeListener) {
        mCloseListener = closeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keypad hides the header; this dialog shows it.
        findViewById(R.id.passworddialog_tip).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.pay_amount)).setText("￥" + (payAmount == null ? "" : payAmount));
        TextView desc = (TextView) findViewById(R.id.pay_desc);
        desc.setText(payDesc);
        desc.setVisibility(TextUtils.isEmpty(payDesc) ? View.GONE : View.VISIBLE);
        // The dots only show what the keypad typed; the view must not take input itself.
        passwordView = (GridPasswordView) findViewById(R.id.pay_password);
        passwordView.setFocusable(false);
        passwordView.setPassword(password.toString());
    }
}
