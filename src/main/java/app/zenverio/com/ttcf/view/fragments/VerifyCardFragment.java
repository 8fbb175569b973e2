/*
 * Shows a bank-card verification form as a seven-row list and sends it to the server in two steps.
 * The adapter builds five input rows (name, ID number, card number, reserved phone, SMS code), a
 * separator and a confirm button, and stores each row's EditText in the shared edits array that
 * every validation step reads. The captcha button validates the first four fields, starts a
 * countdown and asks for an SMS code, which a broadcast receiver can drop into the code field.
 * Confirm validates all five fields, posts them to /user/checkbankcard and, on success, pushes
 * SetPasswordFragment carrying the returned bistoken.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.CountDownButton;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.model.IdcardValidator;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCardFragment extends TTListFragment {
    /**
     * Previously bound card; when non-null, the card-number hint shows the last four characters of
     * its cardNum, so cardNum must then be at least four characters long.
     */
    public TTDataModel.BankCard card;
    private ListAdapter adapter = null;
    /**
     * Row labels indexed by list position 0 to 4, in the same order as edits; of holders only
     * holders[0] is read here, as the empty-name message.
     */
    String[] titles = {"真实姓名", "身份证号", "银行卡号","预留手机", "验证码"};
    int[] holders = {R.string.hint_input_name,R.string.hint_input_idcard,R.string.hint_input_bankcard,
        R.string.hint_input_bankphone,R.string.hint_input_captcha};
    /**
     * One slot per input row: 0 name, 1 ID number, 2 card number, 3 phone, 4 SMS code. getView
     * fills a slot each time it builds that row, and checkPhone, createPackage and smsReceiver
     * read them, so a row must have been built before its field is read.
     */
    private EditText[] edits = new EditText[5];
    /**
     * Set when row 4 is built, and set again each time it is rebuilt; getCaptcha and the request
     * error callbacks use it.
     */
    private CountDownButton countDownButton;
    public final static int REQUEST_GETCAPTCHA = 1;
    public final static int REQUEST_BINDCARD = 2;

    public VerifyCardFragment() {
    	mTitle = "验证";
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment and both calls go through the same activity.
        IntentFilter intentFilter = new IntentFilter("SECURITY.CODE.SMS_RECEIVED");
        getActivity().registerReceiver(smsReceiver, intentFilter);
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(smsReceiver);
    }
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is inflated only once and reused, so the form survives the view being
        // recreated; it is detached from any earlier parent first, because a view that still has a
        // parent cannot be added to another container.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_addcard, null);
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) parent.removeView(rootView);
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
     * Strips the spaces the phone formatter inserts before validating, and returns null after a
     * toast when the number is rejected.
     */
    private String checkPhone(){
        String phone = edits[3].getText().toString().replace(" ", "");
        if (!TTStringTools.isValidMobile(phone)) {
            Toast.makeText(getActivity(), "请输入合法手机号码", Toast.LENGTH_SHORT).show();
            phone = null;
        }
        return phone;
    }
    /**
     * Validates name, ID and card number through createPackage(false), but only the phone number
     * is sent; the built map is discarded and only serves as the validation gate.
     */
    private void getCaptcha() {
        HashMap<String, String> map = createPackage(false);
        if(map != null){
            final String phone = checkPhone();
            if(phone == null) return;
            // The countdown starts before the request is sent; both failure callbacks re-enable
            // the button so the user can ask again, while a reply leaves the countdown running.
            countDownButton.beginCountDown();
            final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text("正在请求数据...")
                    .fadeColor(Color.DKGRAY).build();
            // The dialog cannot be dismissed by the user, so each of the three callbacks has to
            // dismiss it.
            dialog.setCancelable(false);
            dialog.show();
            TTDataModel.smsget(phone, "bindbank", "sms", new TTDataModel.TTRequestListener() {
                @Override
                public void onRecv(JSONObject result) {
                    dialog.dismiss();
                    try {
                        // Shows the server's retMsg; if the reply has no such key the exception is
                        // only printed and nothing is shown.
                        Toast.makeText(getActivity(), result.getString("retMsg"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    dialog.dismiss();
                    countDownButton.setEnabled(true);
                    TTTools.showToast(TTApplication.getAppContext(), error);
                }

                @Override
                public void onNetworkErr() {
                    dialog.dismiss();
                    countDownButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Submits the full form, including the SMS code, with the keys name, idnum, cardnum, phone and
     * vcode; nothing is sent when createPackage returns null.
     */
    private void doRequest() {
        HashMap<String, String> map = createPackage(true);
        if(map != null) {
            TTDataModel.request("/user/checkbankcard", map, new TTDataModel.TTRequestListener() {
                @Override
                public void onRecv(JSONObject result) {
                    try {
                        Toast.makeText(getActivity(), result.getString("retMsg"), Toast.LENGTH_SHORT).show();
                        // If retMsg or bistoken is missing, getString throws and the navigation
                        // below is skipped.
                        String bistoken = result.getString("bistoken");
                        SetPasswordFragment pwd = new SetPasswordFragment();
                        pwd.bistoken = bistoken;
                        // The hosting activity must be HomeActivity, since pushFragment is called
                        // on the cast result.
                        HomeActivity h = (HomeActivity) getActivity();
                        h.pushFragment(pwd);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    // Re-enables the captcha button so that a fresh code can be requested after
                    // the server rejects the form.
                    countDownButton.setEnabled(true);
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNetworkErr() {
                }
            });
        }
    }

    /**
     * Checks the fields in a fixed order (name, ID, card, phone, then the code when reqYzm is set)
     * and stops at the first failure, showing exactly one toast and returning null. For example,
     * an empty name yields its hint as a toast and null without the later fields being read; on
     * success the map holds the values with spaces removed.
     */
    private HashMap<String, String> createPackage(boolean reqYzm){
        HashMap<String, String> map = new HashMap<String, String>();
        String name =edits[0].getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), getString(holders[0]), Toast.LENGTH_SHORT).show();
            map = null;
        }else if(name.length()<2) {
            Toast.makeText(getActivity(), "姓名输入错误", Toast.LENGTH_SHORT).show();
            map = null;
        }else{
            map.put("name", name);
            String idnum =edits[1].getText().toString();
            IdcardValidator iv = new IdcardValidator();
            // Spaces are removed because the ID formatter inserts them while the user types.
            idnum = idnum.replace(" ", "");
            if (TextUtils.isEmpty(idnum)) {
                Toast.makeText(getActivity(), "请输入身份证号码", Toast.LENGTH_SHORT).show();
                map = null;
            }else if(!iv.isValidatedAllIdcard(idnum)) {
                Toast.makeText(getActivity(), "身份证号码错误", Toast.LENGTH_SHORT).show();
                map = null;
            }else{
                map.put("idnum", idnum);
                // The card formatter also inserts spaces, so they are stripped before the card
                // check.
                String card =edits[2].getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(card)) {
                    Toast.makeText(getActivity(), "请输入银行卡号", Toast.LENGTH_SHORT).show();
                    map = null;
                }else if(!TTStringTools.checkBankCard(card)) {
                    Toast.makeText(getActivity(), "银行卡号错误", Toast.LENGTH_SHORT).show();
                    map = null;
                }else{
                    map.put("cardnum", card);
                    String phone =edits[3].getText().toString().replace(" ", "");
                    if (TextUtils.isEmpty(phone)) {
                        Toast.makeText(getActivity(), "请输入手机号码", Toast.LENGTH_SHORT).show();
                        map = null;
                    }else if(!TTStringTools.isValidMobile(phone)) {
                        Toast.makeText(getActivity(), "手机号码错误", Toast.LENGTH_SHORT).show();
                        map = null;
                    }else{
                        map.put("phone", phone);
                        // the verification code is only required when submitting
                        if(reqYzm) {
                            String vcode = edits[4].getText().toString();
                            // The code must be exactly six characters: empty, shorter and longer
                            // inputs each get their own message.
                            if (TextUtils.isEmpty(vcode)) {
                                TTTools.showToast(getActivity(), "请输入验证码");
                                map = null;
                            } else if (vcode.length() < 6) {
                                Toast.makeText(getActivity(), "验证码错误", Toast.LENGTH_SHORT).show();
                                map = null;
                            } else if (vcode.length() > 6) {
                                Toast.makeText(getActivity(), "验证码不能超过6位", Toast.LENGTH_SHORT).show();
                                map = null;
                            } else {
                                map.put("vcode", vcode);
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Copies the security_code extra into the code field and ignores broadcasts where it is
     * missing or empty; it relies on row 4 having been built, since it writes to edits[4].
     */
    public BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("security_code");
            if (code != null && code.length() > 0) {
                edits[4].setText(code);
            }
        }
    };
    
    /**
     * Fixed layout with no backing data: rows 0 to 4 are inputs, row 5 a separator and row 6 the
     * confirm button, so getItem returns null and the item id is just the position.
     */
    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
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
            View view;
            if (position < 5) {
                view = mInflater.inflate(R.layout.list_item_textinput, null);
                if (position == 4) {
                    // Row 4 discards the plain input layout just inflated and uses the captcha
                    // layout, which adds the countdown button.
                    view = mInflater.inflate(R.layout.list_item_captcha, null);
                    countDownButton = (CountDownButton)view.findViewById(R.id.captcha_button);
                    countDownButton.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View view) {
                            getCaptcha();
                        }
                    });
                }
                TextView tv = (TextView) view.findViewById(R.id.title);
                tv.setText(titles[position]);
                EditText e = (EditText) view.findViewById(R.id.text_input);
                // keep what was typed before the row was recreated
                String text = "";
                if (edits[position] != null) {
                    text = edits[position].getText().toString();
                }
                // The old text is read before the slot is overwritten; reversing these steps would
                // copy the new, empty field into itself.
                edits[position] = e;
                if (position == 0) {
                    // These length limits apply to the formatted text, so they include the spaces
                    // the formatters insert.
                    e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                }
                if (position == 1) {
                    e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
                }
                if (position == 2) {
                    e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
                }
                if (position == 3) {
                    e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                }
                if (position == 0) {
                    e.setInputType(InputType.TYPE_CLASS_TEXT);
                    // When no user is logged in, the name row gets neither restored text nor the
                    // hint, so text typed earlier is not carried over.
                    final TTDataModel.UserInfo u = TTDataModel.user;
                    if (u != null) {
                        if (!TextUtils.isEmpty(text)) {
                            e.setText(text);
                        } else {
                            e.setHint(u.name+"(请输入完整姓名)");
                        }
                    }
                } else if (position == 1) {
                    // afterTextChanged rewrites the field only when the formatted text differs
                    // from the current text; the setText inside it runs the watcher again, and
                    // that second pass finds nothing to change, which ends the recursion.
                    e.addTextChangedListener(new TextWatcher() {
                        int mCount;

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            // count is the number of characters just inserted; it is 0 for a
                            // deletion, and afterTextChanged uses that to tell the two cases
                            // apart.
                            mCount = count;
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                                      int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String formatted = TTStringTools.formateIdno(s
                                    .toString());
                            try {
                                // Upper-casing makes a typed x become X, which then differs from
                                // the field text and triggers the rewrite.
                                formatted = formatted.toUpperCase();
                            } catch (Exception e) {
                            }
                            if (!formatted.equals(s.toString())) {
                                int index;
                                if (mCount == 0) {
                                    index = e.getSelectionStart();
                                } else {
                                    // skip over the inserted separator
                                    index = e.getSelectionStart();
                                    // After an insertion that leaves the cursor at one of these
                                    // indexes, the cursor moves one place further, past the space
                                    // the formatter put there; after a deletion it stays where it
                                    // is.
                                    if (index == 7 || index == 12
                                            || index == 17 || index == 22)
                                        index++;
                                }
                                try {
                                    formatted = formatted.toUpperCase();
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                                e.setText(formatted);
                                e.setSelection(index);
                            }
                        }
                    });
                    // The earlier text is restored after the watcher is attached, so it passes
                    // through the formatter as well.
                    if (!TextUtils.isEmpty(text)) {
                        e.setText(text);
                    } else {
                        e.setHint("请输入您的身份证号");
                    }
                    // Limits key input to digits and the letters x, y and z in either case; ID
                    // numbers can contain a letter, which a plain numeric keyboard would not
                    // allow.
                    e.setKeyListener(new NumberKeyListener() {
                        @Override
                        public int getInputType() {
                            return InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                        }

                        @Override
                        protected char[] getAcceptedChars() {
                            char[] numberChars = "0123456789xXyYzZ"
                                    .toCharArray();
                            return numberChars;
                        }

                    });
                } else if (position == 2) {
                    // As with the name row, earlier text is restored here only when card is
                    // non-null, and the hint is built from the bound card's last four characters.
                    if (card != null) {
                        if (!TextUtils.isEmpty(text)) {
                            e.setText(text);
                        } else {
                            e.setHint("**"
                                    + card.cardNum.substring(card.cardNum
                                    .length() - 4) + "请输入完整卡号");
                        }
                    }
                    e.addTextChangedListener(new TextWatcher() {
                        int mCount;

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            mCount = count;
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                                      int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String formatted = TTStringTools.formateBankno(s
                                    .toString());
                            if (!formatted.equals(s.toString())) {
                                int index;
                                if (mCount == 0) {
                                    index = e.getSelectionStart();
                                } else {
                                    index = e.getSelectionStart();
                                    // Same cursor rule as the ID row, with the card formatter's
                                    // separator positions after an insertion.
                                    if (index == 5 || index == 10
                                            || index == 15 || index == 20)
                                        index++;
                                }
                                e.setText(formatted);
                                e.setSelection(index);
                            }
                        }
                    });
                } else if (position == 3) {
                    e.addTextChangedListener(new TextWatcher() {
                        int mCount;

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            mCount = count;
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                                      int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String formatted = TTStringTools.formatePhoneno(s
                                    .toString());
                            if (!formatted.equals(s.toString())) {
                                int index;
                                if (mCount == 0) {
                                    index = e.getSelectionStart();
                                } else {
                                    index = e.getSelectionStart();
                                    // Phone separators leave the cursor at 4 or 9 after an
                                    // insertion, so with at most two spaces the limit of 13 leaves
                                    // room for eleven digits.
                                    if (index == 4 || index == 9)
                                        index++;
                                }
                                e.setText(formatted);
                                e.setSelection(index);
                            }
                        }
                    });
                    if (!TextUtils.isEmpty(text)) {
                        e.setText(text);
                    } else {
                        e.setHint("请输入银行预留手机号");
                    }
                } else if (position == 4){
                    // The code row has no formatter or length filter; its six-character rule is
                    // enforced only by createPackage on submit.
                    if (!TextUtils.isEmpty(text)) {
                        e.setText(text);
                    } else {
                        e.setHint("请输入验证码");
                    }
                }
            } else {
                if (position == 5) {
                    view = mInflater.inflate(R.layout.list_item_high_separator,
                            null);
                } else {
                    view = mInflater.inflate(R.layout.list_item_button, null);
                    // The confirm button runs doRequest; NoDoubleClickListener is used here as
                    // well as on the captcha button.
                    Button e = (Button) view.findViewById(R.id.tt_button);
                    e.setText(R.string.action_confirm);
                    e.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View view) {
                            doRequest();
                        }
                    });
                }
            }
            return view;
        }
    }
    
}
