/*
 * Shows a form for binding a debit card and submits it in two rounds to the same server endpoint.
 * An inner adapter builds eight list rows: five inputs (name, ID number, card number, phone,
 * verification code), a link row, a separator and a confirm button. Each row's EditText is stored
 * in `edits` so that `createPackage` can read and validate the values. `doRequest` first asks for
 * a code, which returns a ticket and enables the confirm button, and then binds the card with the
 * code and ticket. A broadcast receiver fills the code field from an SMS broadcast.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.CountDownButton;
import app.zenverio.com.ttcf.controls.TTLinkedTextView;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.model.IdcardValidator;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import cn.pedant.sweetalert.SweetAlertDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定借记卡
 */
public class AddCardFragment extends TTListFragment {

    /**
     * Request kinds passed to `doRequest`. They choose whether the code field is checked and how
     * the response is handled.
     */
    public static final int REQUEST_GETCAPTCHA = 1;
    public static final int REQUEST_BINDCARD = 2;
    /**
     * Built in `onActivityCreated`, once the activity context exists for its inflater.
     */
    private ListAdapter adapter = null;
    /**
     * Assigned when the adapter builds the last row. It stays disabled until a code request
     * succeeds.
     */
    private Button btnSure;
    /**
     * Assigned when the adapter builds the code row (position 4). `doRequest` starts and stops its
     * countdown.
     */
    private CountDownButton countDownButton;
    /**
     * Kept across view recreation, so the same inflated form is returned each time `onCreateView`
     * runs.
     */
    private View rootView;

    /**
     * Row titles indexed by adapter position 0 to 4, in the same order as `holders`, `edits` and
     * `texts`.
     */
    String[] titles = new String[]{
            "真实姓名",
            "身份证号",
            "银行卡号",
            "手机号",
            "验证码"};
    int[] holders = new int[]{
            R.string.hint_input_name,
            R.string.hint_input_idcard,
            R.string.hint_input_bankcard,
            R.string.hint_input_bankphone,
            R.string.hint_input_captcha};

    /**
     * Filled from the code-request response and sent with both request kinds. It is an empty
     * string until the first code request succeeds.
     */
    private String ticket = "";
    /**
     * The current editor for each input row. `getView` overwrites an entry each time it rebuilds
     * that row.
     */
    private EditText edits[] = new EditText[5];
    /**
     * A snapshot of each row's previous editor text, used to refill a rebuilt row.
     */
    private String texts[] = new String[5];

    public AddCardFragment() {
        mTitle = "绑定借记卡";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens for the custom SMS action on the host activity. The matching unregister happens
        // in `onDestroy`, so the two calls must stay paired.
        IntentFilter intentFilter = new IntentFilter("SECURITY.CODE.SMS_RECEIVED");
        getActivity().registerReceiver(smsReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(smsReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_addcard, null);
        }
        // A view can have only one parent, and adding the cached root to a new container while it
        // is still attached would throw. It is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ListAdapter(getActivity());
        getListView().setAdapter(adapter);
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

    private void doRequest(final int type) {
        HashMap<String, String> map = createPackage(type);
        // A null map means validation failed and a toast was already shown, so no request is sent.
        if (map != null) {
            // Only a code request starts the resend countdown.
            if (type == REQUEST_GETCAPTCHA)
                countDownButton.beginCountDown();
            // Not cancelable, so the user waits for the reply. Every callback below dismisses it.
            final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text("正在请求数据...")
                    .fadeColor(Color.DKGRAY).build();
            dialog.setCancelable(false);
            dialog.show();
            TTDataModel.request("/user/bindbank",
                    map,
                    new TTDataModel.TTRequestListener() {
                        @Override
                        public void onRecv(JSONObject response) {
                            dialog.dismiss();
                            // Set on every successful reply, including code requests, so the card
                            // list is refreshed elsewhere.
                            TTDataModel.needUpdateCards = true;
                            try {
                                if (type == REQUEST_GETCAPTCHA) {
                                    // Only a code reply enables the confirm button. The stored
                                    // ticket goes out with the bind request.
                                    ticket = response.getString("ticket");
                                    btnSure.setEnabled(true);
                                    Toast.makeText(getActivity(), response.getString("retMsg"), Toast.LENGTH_SHORT).show();
                                } else {
                                    TTDataModel.UserInfo user = TTDataModel.user;
                                    JSONArray arr = response.getJSONArray("banks");
                                    // The list is cleared and rebuilt from the response so it
                                    // mirrors the server. A missing key throws `JSONException`
                                    // part-way, leaving only the cards parsed so far.
                                    user.bankCards.clear();
                                    for (int i = 0; i < arr.length(); i++) {
                                        TTDataModel.BankCard card = new TTDataModel.BankCard();
                                        JSONObject jobj = arr.getJSONObject(i);
                                        card.bankName = jobj.getString("bankName");
                                        card.cardId = jobj.getString("cardID");
                                        card.cardNum = jobj.getString("cardnum");
                                        card.limitAmout = jobj.getLong("cashAm");
                                        card.iconUrl = jobj.getString("icon");
                                        card.isLastUse = jobj.getInt("isLastUse");
                                        card.limitDay = jobj.getLong("dayMax");
                                        card.limitSingle = jobj.getLong("singleMax");
                                        user.bankCards.add(card);
                                    }
                                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText("提示")
                                            .setConfirmText("确定")
                                            .setContentText(response.getString("retMsg"))
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    // Confirming the success alert leaves this form
                                                    // through the host activity's fragment stack.
                                                    HomeActivity h = (HomeActivity) getActivity();
                                                    sweetAlertDialog.dismissWithAnimation();
                                                    h.popFragment();
                                                }
                                            })
                                            .show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            // On a server error, confirm is disabled and the countdown is stopped
                            // so that a new code can be requested at once.
                            btnSure.setEnabled(false);
                            dialog.dismiss();
                            countDownButton.finishCountDown();
                            new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("提示")
                                    .setConfirmText("确定")
                                    .setContentText(msg)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        }

                        @Override
                        public void onNetworkErr() {
                            // On a network failure only the dialog and countdown are reset. The
                            // confirm button keeps its state and no alert is shown.
                            dialog.dismiss();
                            countDownButton.finishCountDown();
                        }
                    });
        }
    }

    /**
     * Checks fields in a fixed order: name, ID, card, phone, then code (bind only). The first
     * failure shows a toast and returns null. Spaces are stripped first because the watchers
     * insert separators, e.g. "1234 5678" is sent as "12345678". A full map holds name, idnum,
     * cardnum and phone; vcode is added for the bind request only. ticket is added when the phone
     * check passes.
     */
    private HashMap<String, String> createPackage(int type) {
        HashMap<String, String> map = new HashMap<String, String>();
        String name = edits[0].getText().toString().replace(" ", "");
        if (TextUtils.isEmpty(name)) {
            TTTools.showToast(getActivity(), "请输入姓名");
            map = null;
        } else if (name.length() < 2) {
            TTTools.showToast(getActivity(), "请输入正确姓名");
            map = null;
        } else {
            map.put("name", name);
            String idnum = edits[1].getText().toString().replace(" ", "");
            TTDataModel.UserInfo u = TTDataModel.user;
            // The ID is validated only when the user record has no ID number. Otherwise the field
            // content is sent without checks.
            if (u.idnum.length() == 0) {
                IdcardValidator iv = new IdcardValidator();
                if (TextUtils.isEmpty(idnum)) {
                    Toast.makeText(getActivity(), "请输入身份证号码", Toast.LENGTH_SHORT).show();
                    return null;
                }
                if (!iv.isValidatedAllIdcard(idnum)) {
                    Toast.makeText(getActivity(), "身份证号码错误", Toast.LENGTH_SHORT).show();
                    return null;
                }
            }
            map.put("idnum", idnum);
            String card = edits[2].getText().toString().replace(" ", "");
            if (TextUtils.isEmpty(card)) {
                TTTools.showToast(getActivity(), "请输入银行卡号");
                map = null;
            } else if (!TTStringTools.checkBankCard(card)) {
                Toast.makeText(getActivity(), "银行卡号错误", Toast.LENGTH_SHORT).show();
                map = null;
            } else {
                map.put("cardnum", card);
                String phone = edits[3].getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(getActivity(), "请输入手机号码", Toast.LENGTH_SHORT).show();
                    map = null;
                } else if (!TTStringTools.isValidMobile(phone)) {
                    Toast.makeText(getActivity(), "手机号码错误", Toast.LENGTH_SHORT).show();
                    map = null;
                } else {
                    map.put("phone", phone);
                    if (type == REQUEST_BINDCARD) {
                        // Spaces are not stripped here, and the code must be exactly 6 characters:
                        // 5 gives "验证码错误" and 7 gives the "no more than 6" message.
                        String vcode = edits[4].getText().toString();
                        if (TextUtils.isEmpty(vcode)) {
                            TTTools.showToast(getActivity(), "请输入验证码");
                            return null;
                        } else if (vcode.length() < 6) {
                            Toast.makeText(getActivity(), "验证码错误", Toast.LENGTH_SHORT).show();
                            return null;
                        } else if (vcode.length() > 6) {
                            Toast.makeText(getActivity(), "验证码不能超过6位", Toast.LENGTH_SHORT).show();
                            return null;
                        }
                        map.put("vcode", vcode);
                    }
                    // Added for both request kinds. The first code request sends the still-empty
                    // ticket.
                    map.put("ticket", ticket);
                }
            }
        }
        return map;
    }

    /**
     * Serves a fixed set of eight rows. `convertView` is ignored, so every call inflates a fresh
     * row and replaces the stored editor for that position.
     */
    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Five input rows plus the bank link, the separator and the confirm button.
            return 8;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView;
            if (position < 5) {
                itemView = mInflater.inflate(R.layout.list_item_textinput, null);
                if (position == 4) {
                    // The code row replaces the plain input inflate. Its layout must also contain
                    // `title` and `text_input`, which are looked up below.
                    itemView = mInflater.inflate(R.layout.list_item_captcha, null);
                    countDownButton = (CountDownButton)itemView.findViewById(R.id.captcha_button);
                    countDownButton.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            doRequest(REQUEST_GETCAPTCHA);
                        }
                    });

                }
                TextView tv = (TextView) itemView.findViewById(R.id.title);
                tv.setText(titles[position]);
                final EditText e = ((EditText) itemView.findViewById(R.id.text_input));
                e.setHint(getString(holders[position]));

                // Before the old editor is replaced, its text is saved. A row scrolled out and
                // rebuilt then shows what had been typed.
                if (edits[position] != null) {
                    texts[position] = edits[position].getText().toString();
                }
                if (!TextUtils.isEmpty(texts[position])) {
                    e.setText(texts[position]);
                }
                edits[position] = e;
                // The length limits apply to the text as shown, including any separators the
                // watchers insert.
                if (position == 0) {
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
                TTDataModel.UserInfo u = TTDataModel.user;
                if(u != null) {
                    // A stored name is filled in and touch focus is turned off, so the user cannot
                    // edit it.
                    if (position == 0) {
                        e.setInputType(InputType.TYPE_CLASS_TEXT);
                        if (u.name.length() > 0) {
                            e.setText(u.name);
                            e.setFocusableInTouchMode(false);
                        }
                    } else if (position == 1) {
                        final String idnum = u.idnum;
                        if (idnum.length() > 0) {
                            // Shows the first and last four characters around eight asterisks, so
                            // an 18-character ID is shown as 16 characters.
                            e.setText(idnum.substring(0, 4) + "********" + idnum.substring(idnum.length() - 4, idnum.length()));
                            e.setFocusableInTouchMode(false);
                        } else {
                            // Restricts keys to digits and x/X, the characters an ID number may
                            // contain.
                            NumberKeyListener numberKeyListener = new NumberKeyListener() {
                                @Override
                                public int getInputType() {
                                    return InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                                }

                                @Override
                                protected char[] getAcceptedChars() {
                                    return ("0123456789xX").toCharArray();
                                }
                            };

                            e.setKeyListener(numberKeyListener);
                            // `mCount` records how many characters the last change inserted. Zero
                            // means a deletion, in which case the cursor is not shifted.
                            e.addTextChangedListener(new TextWatcher() {
                                int mCount;

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    mCount = count;
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // The text is formatted and upper-cased, then replaced only
                                    // when it differs. The `setText` call re-enters this watcher,
                                    // and that second pass finds no change and stops.
                                    String result = TTStringTools.formateIdno(s.toString());
                                    try {
                                        result = result.toUpperCase();
                                    } catch (Exception ee) {

                                    }
                                    if (!result.equals(s.toString())) {
                                        int index;
                                        if (mCount == 0) {
                                            index = e.getSelectionStart();
                                        } else {
                                            index = e.getSelectionStart();
                                            // When an insertion leaves the cursor where the
                                            // formatter puts a separator, the cursor moves one
                                            // place past it, e.g. from 7 to 8.
                                            if (index == 7 || index == 12 || index == 17 || index == 22) {
                                                index++;
                                            }
                                        }
                                        try {
                                            result = result.toUpperCase();
                                            e.setText(result);
                                            e.setSelection(index);
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    } else if (position == 2) {
                        // Same reformat-and-cursor scheme as the ID row, using the bank-number
                        // formatter.
                        e.addTextChangedListener(new TextWatcher() {
                            int mCount;

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                mCount = count;
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                String result = TTStringTools.formateBankno(s.toString());
                                if (!result.equals(s.toString())) {
                                    int index;
                                    if (mCount == 0) {
                                        index = e.getSelectionStart();
                                    } else {
                                        index = e.getSelectionStart();
                                        // Cursor positions 5, 10, 15 and 20 are skipped forward by
                                        // one after an insertion, e.g. 10 becomes 11.
                                        if (index == 5 || index == 10 || index == 15 || index == 20){
                                            index++;
                                        }
                                    }
                                    e.setText(result);
                                    e.setSelection(index);
                                }
                            }
                        });
                    } else if (position == 3) {
                        // Same reformat-and-cursor scheme for the phone number.
                        e.addTextChangedListener(new TextWatcher() {
                            int mCount;

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                mCount = count;
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                String result = TTStringTools.formatePhoneno(s.toString());
                                if (!result.equals(s.toString())) {
                                    int index;
                                    if (mCount == 0) {
                                        index = e.getSelectionStart();
                                    } else {
                                        index = e.getSelectionStart();
                                        // Cursor positions 4 and 9 are skipped forward by one
                                        // after an insertion, e.g. 4 becomes 5.
                                        if (index == 4 || index == 9){
                                            index++;
                                        }
                                    }
                                    e.setText(result);
                                    e.setSelection(index);
                                }
                            }
                        });
                    }
                }
            }
            else if (position == 5) {
                itemView = mInflater.inflate(R.layout.list_item_texttip, null);
                TTLinkedTextView tv = (TTLinkedTextView) itemView.findViewById(R.id.text_title);
                String link = "查看支持的银行";
                tv.setText(link);
                tv.setTextColor(getResources().getColor(R.color.ttorange));
                // Opens the supported-bank page in a `WebViewFragment`, which receives the address
                // under the `WEB_URL` key and is pushed on the host's fragment stack.
                tv.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        WebViewFragment web = new WebViewFragment();
                        String url = "https://app.example/category/cg/limitbk";
                        Bundle bundle = new Bundle();
                        bundle.putString("WEB_URL", url);
                        web.setArguments(bundle);
                        web.setTitle("支持的银行");
                        HomeActivity h = (HomeActivity) getActivity();
                        h.pushFragment(web);
                    }
                });
            }
            else if (position == 6) {
                itemView = mInflater.inflate(R.layout.list_item_separator, null);
                // Fixes the separator height at 15, which `AbsListView.LayoutParams` takes in
                // pixels.
                itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 15));
            }
            else {
                itemView = mInflater.inflate(R.layout.list_item_button, null);
                btnSure = (Button)itemView.findViewById(R.id.tt_button);
                btnSure.setText(R.string.action_confirm);
                btnSure.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        doRequest(REQUEST_BINDCARD);
                    }
                });
                // Each rebuild of this row starts disabled. Only a successful code reply enables
                // it.
                btnSure.setEnabled(false);
            }
            return itemView;
        }
    }

    /**
     * Puts a non-empty `security_code` extra into the code field. This needs `edits[4]` to have
     * been built by `getView` first.
     */
    public BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("security_code");
            if(code != null && code.length() > 0){
                edits[4].setText(code);
            }
        }
    };
}
