/*
 * Builds a phone-and-SMS-code login screen as a ListFragment whose adapter returns seven fixed
 * rows: a header with an exit button, two spacers, a phone field, a captcha field with a countdown
 * button, a login button and a text link that asks for a voice code. The field and button
 * references are held on the fragment and replaced each time the adapter builds their row, and a
 * shared TextWatcher keeps the login button's enabled state in step with both fields. A broadcast
 * receiver fills the captcha field when an SMS code arrives. Tapping login checks both fields,
 * shows a blocking progress dialog and calls TTDataModel.login, and a reply that carries retMsg
 * finishes the host activity.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.CountDownButton;
import app.zenverio.com.ttcf.controls.TTLinkedTextView;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.TTApplication;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends ListFragment {

    /**
     * Static, so the voice-code window is shared by every instance of this fragment and lasts as
     * long as the process, even when the screen is closed and opened again.
     */
    private static long lastClickTime = 0;

    /**
     * Inflated once and reused by later onCreateView calls, so the list and its field references
     * outlive view recreation.
     */
    private View rootView;
    private ListAdapter adapter = null;
    private Button submitButton;
    /**
     * Phone, captcha and countdown references point to the widgets from the latest getView call
     * for their row, and stay null until that row has been built.
     */
    private EditText editTextPhone;
    private EditText editTextCaptcha;
    private CountDownButton countDownButton;

    /**
     * Reads the "security_code" extra and ignores a null or empty code; setText runs the field's
     * 6-character LengthFilter and fires submitWatcher, so login can become enabled without
     * typing.
     */
    public BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String captcha = intent.getStringExtra("security_code");
            if (captcha != null && captcha.length() > 0) {
                editTextCaptcha.setText(captcha);
            }

        }
    };

    /**
     * Updates the login button on every phone and captcha edit; each newly inflated phone or
     * captcha field gets it.
     */
    private final TextWatcher submitWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            setSubmitButton();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);
        // Registered on the host activity in onCreate, so a code arriving while this screen is
        // open lands in the field; unregistered in onDestroy.
        IntentFilter filtermsg = new IntentFilter("SECURITY.CODE.SMS_RECEIVED");
        getActivity().registerReceiver(smsReceiver, filtermsg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(smsReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detaching the reused root from its old parent is needed because a View can have only one
        // parent, and returning it while still attached makes the container's addView throw
        // IllegalStateException.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_login,null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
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
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Login is enabled only at exactly 6 captcha and 11 phone characters, which are also the
     * LengthFilter caps on those fields. Phone and captcha edits and the building of the button
     * row call this.
     */
    private void setSubmitButton() {
        // Example: phone "13800138000" (11 characters) with captcha "123456" (6) enables the
        // button; "12345" leaves it disabled. It reads all three fields, so rows 2, 3 and 5 must
        // already exist.
        if(editTextCaptcha.getText().toString().length() == 6 && editTextPhone.getText().toString().length() == 11) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Returns the typed number, or null after a toast when TTStringTools.isValidMobile rejects it;
     * both getCaptcha and doLogin use null as their cue to stop.
     */
    private String checkPhone() {
        String retValue = editTextPhone.getText().toString();
        if(!TTStringTools.isValidMobile(retValue)) {
            Toast.makeText(getActivity(), "请输入合法手机号码", Toast.LENGTH_SHORT).show();
            return null;
        }
        return retValue;
    }

    /**
     * Only a code of exactly 6 characters is returned; an empty, shorter or longer one gets its
     * own toast and null.
     */
    private String checkVcode() {
        String vcode = editTextCaptcha.getText().toString();
        if(TextUtils.isEmpty(vcode)) {
            Toast.makeText(getActivity(), "请输入验证码", Toast.LENGTH_SHORT).show();
            return null;
        } else if(vcode.length() < 6) {
            Toast.makeText(getActivity(), "验证码错误", Toast.LENGTH_SHORT).show();
            return null;
        } else if(vcode.length() > 6) {
            Toast.makeText(getActivity(), "验证码不能超过6位", Toast.LENGTH_SHORT).show();
            return null;
        }
        return vcode;
    }

    /**
     * The countdown starts before the request is sent, and only the error and network-failure
     * callbacks enable the button again. type is "sms" from the captcha button or "voice" from the
     * text link, and the purpose sent is always "login".
     */
    private void getCaptcha(String type) {
        String phoneNum = checkPhone();
        if(phoneNum == null) return;
        countDownButton.beginCountDown();
        TTDataModel.smsget(phoneNum, "login", type,
                new TTDataModel.TTRequestListener() {

                    @Override
                    public void onRecv(JSONObject response) {
                        try {
                            // getString throws JSONException when retMsg is absent, and the catch
                            // swallows it, so a reply without a message shows nothing.
                            String retMsg = response.getString("retMsg");
                            if (!TextUtils.isEmpty(retMsg)) {
                                Toast.makeText(getActivity(), retMsg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        countDownButton.setEnabled(true);
                        TTTools.showToast(TTApplication.getAppContext(), error);
                    }

                    @Override
                    public void onNetworkErr() {
                        countDownButton.setEnabled(true);
                    }
                });
    }

    /**
     * Both checks run before the null test, so a bad phone and a bad code can each show a toast in
     * one tap.
     */
    private void doLogin() {
        String phoneNum = checkPhone();
        String captcha = checkVcode();
        if(phoneNum == null || captcha == null) return;

        final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())  .direction(ACProgressConstant.DIRECT_CLOCKWISE)  .themeColor(Color.WHITE)  .text("正在登录...").fadeColor(Color.DKGRAY) .build();
        // Not cancelable, so the user cannot dismiss it; each of the three callbacks dismisses it.
        dialog.setCancelable(false);
        dialog.show();

        TTDataModel.login(phoneNum, captcha,
                new TTDataModel.TTRequestListener() {

                    @Override
                    public void onRecv(JSONObject response) {
                        dialog.dismiss();
                        // Reports the sign-in to Umeng analytics only when TTDataModel.user.phone
                        // is non-empty when the reply arrives.
                        if (!TextUtils.isEmpty(TTDataModel.user.phone))
                            MobclickAgent.onProfileSignIn(TTDataModel.user.phone);

                        try {
                            // finish() comes after getString, so a reply without retMsg throws
                            // before it and leaves the login screen open.
                            Toast.makeText(getActivity(), response.getString("retMsg"),
                                    Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        dialog.dismiss();
                        // Enables the login button on failure so the user can try again with the
                        // same input.
                        submitButton.setEnabled(true);
                        TTTools.showToast(TTApplication.getAppContext(), error);
                    }

                    @Override
                    public void onNetworkErr() {
                        dialog.dismiss();
                        submitButton.setEnabled(true);
                    }
                });
    }


    /**
     * Serves seven fixed rows: 0 header, 1 and 4 spacers, 2 phone, 3 captcha, 5 login button and 6
     * voice link. getView ignores convertView and inflates a new row on every call.
     */
    class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Must stay at 7: positions 0 to 5 have their own branches and position 6 falls to the
            // final else.
            return 7;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Runs on every row build, so scrolling or rebuilding the list closes the soft
            // keyboard.
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);      //强制隐藏键盘
            if(position == 0) {
                convertView = mInflater.inflate(R.layout.list_item_login_top, null);
                ImageView img = (ImageView) convertView.findViewById(R.id.login_icon);
                img.setImageResource(R.drawable.icon_login);
                ImageView exit = (ImageView) convertView.findViewById(R.id.exit_button);
                exit.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
            } else if(position == 1  || position == 4 ) {
                convertView = new View(getActivity());
                // A 20-pixel, full-width gray gap between groups of rows.
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
                convertView.setBackgroundResource(R.color.llgray);
            } else if(position == 2) {
                // The old field's text is read before the reference is replaced, so input typed
                // into the earlier view is carried into the new one instead of being lost.
                String currentEdit = "";
                convertView = mInflater.inflate(R.layout.list_item_icon_textinput, null);
                ImageView img = (ImageView) convertView.findViewById(R.id.icon);
                img.setImageResource(R.drawable.icon_login_account);
                if(editTextPhone != null) {
                    currentEdit =  editTextPhone.getText().toString();
                }
                editTextPhone  = (EditText) convertView.findViewById(R.id.text_input);
                // Caps typing at 11 characters, the same length setSubmitButton requires.
                editTextPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                if(TextUtils.isEmpty(currentEdit)) {
                    editTextPhone.setHint("请输入手机号");
                } else {
                    editTextPhone.setText(currentEdit);
                }
                // The new field needs the watcher because the old one is no longer the field in
                // use.
                editTextPhone.addTextChangedListener(submitWatcher);
            } else if(position == 3) {
                convertView = mInflater.inflate(R.layout.list_item_icon_captcha, null);
                ImageView img = (ImageView) convertView.findViewById(R.id.icon);
                img.setImageResource(R.drawable.icon_login_captcha);
                String currentEdit = "";
                if(editTextCaptcha != null) {
                    currentEdit = editTextCaptcha.getText().toString();
                }
                editTextCaptcha = (EditText) convertView.findViewById(R.id.text_input);
                editTextCaptcha.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                if(TextUtils.isEmpty(currentEdit)) {
                    editTextCaptcha.setHint("请输入验证码");
                } else {
                    editTextCaptcha.setText(currentEdit);
                }
                // Each newly inflated captcha field gets the watcher, so the submit state
                // follows captcha edits.
                editTextCaptcha.addTextChangedListener(submitWatcher);
                // Replaced on each rebuild, so getCaptcha's callbacks act on the newest countdown
                // button.
                countDownButton = (CountDownButton) convertView.findViewById(R.id.captcha_button);
                countDownButton.setBackgroundResource(R.drawable.tt_button_bigcorner_selector);
                countDownButton.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        getCaptcha("sms");
                    }
                });
            } else if(position == 5) {
                convertView = mInflater.inflate(R.layout.list_item_button, null);
                submitButton  = (Button) convertView.findViewById(R.id.tt_button);
                submitButton.setText(Html.fromHtml("<b>登录<b/>"));
                // Sets the state at once, since no text edit has to happen after this button is
                // created.
                setSubmitButton();
                submitButton.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        doLogin();
                    }
                });
            } else {
                // Position 6, the last row, which holds the voice-code link.
                convertView = mInflater.inflate(R.layout.list_item_texttip, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 30, 0, 0);

                TTLinkedTextView tv = (TTLinkedTextView) convertView.findViewById(R.id.text_title);

                TTLinkedTextView.OnLinkClickListener clickListner = new TTLinkedTextView.OnLinkClickListener() {

                    @Override
                    public void onLinkClicked(String type) {
                        // Voice requests are allowed at most once per 30000 ms, and clicks inside
                        // that window do nothing. The timestamp is set once the phone passes,
                        // before the request, so a failed request still uses up the window.
                        long time = System.currentTimeMillis();
                        if (time - lastClickTime > 30000 && checkPhone() != null) {
                            lastClickTime = time;
                            // Uses the same flow as the SMS button, including starting the
                            // countdown on the captcha button.
                            getCaptcha("voice");
                        }
                    }
                };

                // The link has an empty href; a click reaches clickListner, which ignores its type
                // argument.
                tv.setLink("如果收不到短信," +
                        "可通过 <a href=\"\"><u>接听电话</u></a> 获取验证码", clickListner);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setTextSize(14);
            }
            return convertView;
        }

    }
}
