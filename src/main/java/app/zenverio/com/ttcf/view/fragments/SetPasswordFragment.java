/*
 * Collects a payment password on a grid input and passes each full entry through a small state
 * machine. In change mode (changePassword set), the first full entry is verified with
 * "/user/paypwdchk" and, once accepted, kept as oldPassword. The next entry becomes the first copy
 * of the new password, and the entry after that must match it. A match goes to
 * "/user/paypwdmodify" together with the old password, or to "/user/paypwdset" together with
 * bistoken, and a success dialog then pops the fragment stack through HomeActivity. Entries arrive
 * either from the grid's full-length listener or from a custom number keyboard that repeats the
 * same branches.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.TTNumberKeyboard;
import app.zenverio.com.ttcf.controls.password.GridPasswordView;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import cn.pedant.sweetalert.SweetAlertDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswordFragment extends TTFragment {
    /**
     * Must be set by the caller before the view is created, because onCreateView reads it to
     * choose the first prompt and every full entry reads it to choose the flow.
     */
    public boolean changePassword;
    private View rootView;
    private GridPasswordView gridpassword;
    /**
     * Stays null until the server accepts the old password; while it is null in change mode, each
     * full entry is sent for verification rather than treated as a new password.
     */
    private String oldPassword;
    private String firstInputPwd;
    /**
     * 0 means the next full entry is the first copy and 1 means it is the confirmation; only a
     * mismatch resets it to 0.
     */
    private int inputStep = 0;
    private TextView titleView;
    private TextView tipView;
    TTNumberKeyboard ttNumberKeyboard;
    /**
     * Keys from the custom keyboard build up here; the buffer is emptied when six characters are
     * reached and each time the keyboard is set up.
     */
    StringBuffer pswSb = new StringBuffer();
    /**
     * Sent with the set request; after a successful set, an empty value pops one fragment and any
     * other value pops back to the root fragment.
     */
    public String bistoken = "";

    public SetPasswordFragment() {
        mTitle = "设置密码";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept for reuse and detached from any earlier parent, because a view
        // cannot be added to a second parent.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_setpassword, null);
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        titleView = (TextView) rootView.findViewById(R.id.title);
        tipView = (TextView) rootView.findViewById(R.id.tip);
        gridpassword = (GridPasswordView) rootView.findViewById(R.id.password);
        // Only the title depends on this here; the flow is decided for each entry from
        // changePassword and oldPassword.
        if (changePassword == true)
            titleView.setText("请输入旧支付密码");
        else
            titleView.setText("请输入支付密码");

        initPwdClick();
        return rootView;
    }

    /**
     * 自定义键盘点击事件
     */
    private void initKeyboradClick() {
        // The keyboard dialog is created once and then reused; the buffer is emptied on each call
        // so a half-typed entry from an earlier showing does not carry over.
        if (ttNumberKeyboard == null)
            ttNumberKeyboard = new TTNumberKeyboard(getActivity(), R.style.popdialog, R.layout.passworddialog);
        if (!ttNumberKeyboard.isShowing()) {
            ttNumberKeyboard.show();
        }
        pswSb.delete(0, pswSb.length());
        ttNumberKeyboard.setKeyboradClick(new TTNumberKeyboard.OnKeykoradClick() {
            @Override
            public void onSelect(String select) {
                // append returns the same buffer, so this assignment leaves pswSb as the same
                // object.
                pswSb = pswSb.append(select);
                String psw = pswSb.toString();
                doPassword(psw);
            }

            private void doPassword(String psw) {
                // The grid mirrors every partial entry; below six characters nothing else happens.
                gridpassword.setPassword(psw);
                if (psw.length() < 6)
                    return;
                // Emptied before the branches run, so the next key starts a fresh entry whatever
                // the branch does to the grid.
                pswSb.delete(0, pswSb.length());
                // Same branches as onMaxLength in initPwdClick; a change to one needs the same
                // change in the other for both input paths to agree.
                if (changePassword == true && oldPassword == null) {
                    checkOldPassword(psw);
                } else if (inputStep == 0) {
                    // 保存第一次输入的密码
                    firstInputPwd = psw;
                    // 清空输入框，准备第二次输入密码
                    titleView.setText("请重复输入支付密码");
                    tipView.setVisibility(View.INVISIBLE);
                    gridpassword.clearPassword();
                    inputStep++;
                    return;
                } else if (firstInputPwd.compareTo(psw) == 0) {
                    // For example, a first copy "123456" and a confirmation "123456" give
                    // compareTo 0 and send the request, while "123457" falls to the mismatch
                    // branch. inputStep stays 1 after a match, so if the server refuses, the next
                    // full entry is compared with the same first copy.
                    if (changePassword == true) {
                        // 改密码
                        changePassword(psw);
                    } else {
                        // 设密码
                        setPassword(psw);
                    }
                } else {
                    // 两次输入的密码不一致
                    inputStep = 0;
                    titleView.setText("请输入支付密码");
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText("两次输入不匹配,请重新输入");
                    gridpassword.clearPassword();
                }
            }

            @Override
            public void onClose() {
                ttNumberKeyboard.dismiss();
            }

            @Override
            public void onBack() {
                // Backspace on an empty buffer does nothing; otherwise the shortened text goes
                // back to the grid, and because it is under six characters doPassword stops there.
                if (pswSb.length() > 0) {
                    pswSb.deleteCharAt(pswSb.length() - 1);
                    doPassword(pswSb.toString());
                }
            }
        });
    }

    /**
     * 密码输入框输满后的处理
     */
    private void initPwdClick() {
        gridpassword.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            public void onChanged(String psw) {
            }

            // Receives the full entry; in change mode the sequence is verify the old password,
            // enter the new one, then confirm it.
            public void onMaxLength(String psw) {
                if (changePassword == true && oldPassword == null) {
                    checkOldPassword(psw);
                } else if (inputStep == 0) {
                    // 保存第一次输入的密码
                    firstInputPwd = psw;
                    // 清空输入框，准备第二次输入密码
                    titleView.setText("请重复输入支付密码");
                    tipView.setVisibility(View.INVISIBLE);
                    gridpassword.clearPassword();
                    inputStep++;
                    return;
                } else if (firstInputPwd.compareTo(psw) == 0) {
                    if (changePassword == true) {
                        // 改密码
                        changePassword(psw);
                    } else {
                        // 设密码
                        setPassword(psw);
                    }
                } else {
                    // 两次输入的密码不一致
                    inputStep = 0;
                    // In change mode oldPassword is kept, so after a mismatch the user re-enters
                    // only the new password twice.
                    titleView.setText("请输入支付密码");
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText("两次输入不匹配,请重新输入");
                    gridpassword.clearPassword();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Verifies the old password with the server before any new password is accepted.
     */
    private void checkOldPassword(final String password) {
        final String uri = "/user/paypwdchk";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("paypwd", password);
        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                titleView.setText("请输入新支付密码");
                tipView.setVisibility(View.INVISIBLE);
                gridpassword.clearPassword();
                // Stored after the UI reset, and only here, so only an accepted password moves the
                // flow on to entering the new one.
                oldPassword = password;
            }

            @Override
            public void onError(String err) {
                // On refusal oldPassword stays null, so the next full entry is verified again; the
                // message is shown both in the tip and as a toast.
                tipView.setVisibility(View.VISIBLE);
                tipView.setText(err);
                gridpassword.clearPassword();
                TTTools.showToast(TTApplication.getAppContext(), err);
            }

            // Network failures give no feedback and leave the grid as it is.
            @Override
            public void onNetworkErr() {
            }
        });
    }

    private void setPassword(final String password) {
        String uri = "/user/paypwdset";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("paypwd", password);
        map.put("bistoken", bistoken);
        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                // Recorded on the shared user model before any dialog, so it is set even when the
                // fragment has been detached.
                TTDataModel.user.lenPwd = 6;
                try {
                    // A null activity means the fragment is detached; the dialog is skipped and
                    // the fragment stack is left unchanged.
                    if (getActivity() != null) {
                        SweetAlertDialog sad = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);

                        // getString throws JSONException when the reply has no "retMsg"; the catch
                        // below only logs it, so no dialog appears and the fragment is not popped.
                        sad.setTitleText("提示")
                                .setConfirmText("确定")
                                .setContentText(response.getString("retMsg"))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        HomeActivity h = (HomeActivity) getActivity();
                                        sweetAlertDialog.dismissWithAnimation();
                                        if (bistoken.length() == 0)
                                            h.popFragment();
                                        else
                                            h.popToRootFragment();
                                    }
                                }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String err) {
                // Server errors are toasted while the grid and inputStep stay as they are, so the
                // user keeps confirming against the same first copy.
                TTTools.showToast(TTApplication.getAppContext(), err);
            }

            @Override
            public void onNetworkErr() {
            }
        });
    }

    private void changePassword(final String password) {
        String uri = "/user/paypwdmodify";
        HashMap<String, String> map = new HashMap<String, String>();
        // oldPassword is non-null here, because changePassword is reached only after
        // checkOldPassword has stored it.
        map.put("oldpwd", oldPassword);
        map.put("newpwd", password);
        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                TTDataModel.user.lenPwd = 6;
                // As in setPassword: no dialog once the fragment is detached.
                if (getActivity() == null)
                    return;
                try {
                    SweetAlertDialog sad = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);

                    sad.setTitleText("提示")
                            .setConfirmText("确定")
                            .setContentText(response.getString("retMsg"))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    HomeActivity h = (HomeActivity) getActivity();
                                    sweetAlertDialog.dismissWithAnimation();
                                    // Always pops one fragment, whatever bistoken holds.
                                    h.popFragment();
                                }
                            }).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String err) {
                TTTools.showToast(TTApplication.getAppContext(), err);
            }

            @Override
            public void onNetworkErr() {
            }
        });

    }
}
