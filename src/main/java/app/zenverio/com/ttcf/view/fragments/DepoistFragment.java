/*
 * Deposit screen: a fixed six-row list (amount input, value-date line, bank card, card limit,
 * submit button, notice) whose rows ListAdapter rebuilds from this fragment's fields. onResume
 * requests the value date and user info, and each reply stores profitDate or card and calls
 * notifyDataSetChanged so the rows redraw. Typing in the amount row writes amountText and reruns
 * setSubmitButton, which caps the amount at max and enables the button from 2 upward. The button
 * runs checkInput and then doDepoist, whose reply either hands the request to a PushFragment or
 * shows a success dialog that pops this screen.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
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
import app.zenverio.com.ttcf.controls.TTLinkedTextView;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.password.PasswordDialog;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import cn.pedant.sweetalert.SweetAlertDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值
 * 2元起投，50000 单笔上限
 */
public class DepoistFragment extends TTListFragment implements CardsFragment.CardSelectListener {
    private static final boolean NEED_PUSH = true;

    /**
     * Amount exactly as typed, written in afterTextChanged; it is what doDepoist sends, what the
     * button and pay dialog show, and what getView puts back into a rebuilt input row.
     */
    private String amountText = "";
    private View rootView;
    private ListAdapter adapter = null;
    /**
     * Both views are created inside getView and replaced whenever rows 0 and 4 are rebuilt;
     * setSubmitButton writes to both, so it works on the latest rows.
     */
    private EditText amountEdit;
    private Button submitButton;
    /**
     * Date text from /debt/queryprofitdate; it stays empty until a reply arrives, and while empty
     * row 1 shows blank text.
     */
    private String profitDate = "";
    /**
     * Active bank card taken from TTDataModel; null means none is bound, which changes row 2,
     * leaves row 3 unfilled and makes checkInput stop at the binding dialog.
     */
    private TTDataModel.BankCard card;
    private TextView estimateIncomeView;

    /**
     * Compared with the parsed amount in setSubmitButton; the toast there reports it in yuan.
     */
    private final int max = 50000;// 单笔限额

    public DepoistFragment()
    {
        mTitle = "零钱宝充值";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is set once per fragment instance; because getView reads the fragment fields
        // each time, notifyDataSetChanged is all the callbacks need to refresh the rows.
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout is kept for the fragment's lifetime; removing it from any old parent
        // first avoids returning a view that still has a parent when the fragment's view is
        // created again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_invest, null);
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
        // Drops taps that TTTools reports as a fast repeat.
        if (TTTools.isFastDoubleClick())
            return;
        // Only row 2, the card row, reacts: with no card it opens AddCardFragment, otherwise it
        // allows a card change only when the user holds no assets.
        if (position == 2) {
            HomeActivity h = (HomeActivity) getActivity();
            if (card == null) {
                h.pushFragment(new AddCardFragment());
            } else {
                // Sum of the two asset amounts; for example 0 and 500 give 500, so the dialog
                // refuses the change, while 0 and 0 give 0 and CardsFragment opens.
                long money = TTDataModel.assets.amount + TTDataModel.assets.investAm;
                if (money > 0L) {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText("提示").setConfirmText("确定")
                            .setContentText("当前使用的借记卡投资额不为0，不能换卡").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            }).show();
                }else {
                    CardsFragment cards = new CardsFragment();
                    // Registering this fragment as listener lets a card selection come back
                    // through activeCardChanged.
                    cards.cardSelectListener = this;
                    h.pushFragment(cards);
                }

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both requests run on every resume, so coming back from AddCardFragment or CardsFragment
        // reloads the date and the card; card is also set at once from the model, so rows can show
        // before the user-info reply arrives.
        getProfitDate();
        getCard();
        card = TTDataModel.getActiveCard();
    }

    private void getProfitDate() {
        java.util.HashMap<String, String> map = new HashMap<String, String>();
        // Sends an empty parameter map; a reply without a date field makes getString throw, which
        // is caught and ignored, leaving the previous profitDate in place.
        TTDataModel.request("/debt/queryprofitdate", map, new TTDataModel.TTRequestListener() {

            @Override
            public void onRecv(JSONObject json) {
                try {
                    profitDate = json.getString("date");
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }

            @Override
            public void onNetworkErr() {

            }

            @Override
            public void onError(String error) {
                TTTools.showToast(TTApplication.getAppContext(), error);

            }
        });
    }

    @Override
    public void activeCardChanged() {
        card = TTDataModel.getActiveCard();
        adapter.notifyDataSetChanged();
    }

    // 获取卡信息
    protected void getCard() {
        // Refreshes user info in TTDataModel and then rereads the active card; errors show a
        // toast, and network failures leave card unchanged with no message.
        TTDataModel.getUserInfo(new TTDataModel.TTRequestListener() {

            @Override
            public void onRecv(JSONObject response) {
                card = TTDataModel.getActiveCard();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String msg) {
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

            @Override
            public void onNetworkErr() {

            }
        });
    }

    /**
     * Shows the password dialog with amountText as the amount; confirming passes the entered text
     * to doDepoist through the listener kept in the field below.
     */
    protected void showPayDialog() {
        PasswordDialog payDialog = new PasswordDialog(getActivity(),
                R.style.paydialog, R.layout.passworddialog);

        inputDialogListener = new PasswordDialog.InputDialogListener() {

            @Override
            public void onOK(String text) {
                doDepoist(text);
            }
        };
        payDialog.setListener(inputDialogListener);
        if (!payDialog.isShowing()) {
            payDialog.payAmount = amountText;
            payDialog.show();
        }
    }

    private PasswordDialog.InputDialogListener inputDialogListener;

    /**
     * Checks run in order: a bound card, then a payment password (lenPwd not 0), then an amount of
     * at least 2; the first two failures show dialogs that lead to AddCardFragment or
     * SetPasswordFragment, and every failure returns false.
     */
    public boolean checkInput() {

        if (card == null) {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText("提示").setConfirmText("马上绑卡").setCancelText("先不绑卡")
                    .setContentText("请先绑定银行卡!").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    HomeActivity h = (HomeActivity) getActivity();
                    sweetAlertDialog.dismissWithAnimation();
                    h.pushFragment(new AddCardFragment());
                }
            }).show();
            return false;
        } else if (TTDataModel.user.lenPwd == 0) {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText("提示").setConfirmText("确定").setContentText("您还未设置支付密码，请先设置支付密码").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    HomeActivity h = (HomeActivity) getActivity();
                    sweetAlertDialog.dismissWithAnimation();
                    h.pushFragment(new SetPasswordFragment());
                }
            }).show();
            return false;
        } else {
            // The button that calls this is enabled only after setSubmitButton parsed at least 2,
            // so amountText parses here; an amount of 1.5 would give the toast and false.
            double money = Double.parseDouble(amountText);
            if (money < 2) {
                TTTools.showToast(getActivity(), "2元起投");
                return false;
            } else {
                return true;
            }
        }

    }

    /**
     * Posts amount, paypwd and cardid to /debt/depoist behind a progress spinner that cannot be
     * cancelled; each listener callback dismisses it. The map is final so the reply handler can
     * add to the same parameters.
     */
    private void doDepoist(String pwd) {
        final java.util.HashMap<String, String> map = new HashMap<String, String>();
        map.put("amount", amountText);
        map.put("paypwd", pwd);
        // card is non-null here because checkInput returns true only when a card is bound.
        map.put("cardid", card.cardId);
        final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("正在请求数据...")
                .fadeColor(Color.DKGRAY).build();
        dialog.setCancelable(false);
        dialog.show();

        TTDataModel.request("/debt/depoist", map, new TTDataModel.TTRequestListener() {

            @Override
            public void onRecv(JSONObject response) {
                try {
                    // Asset reload is requested before the reply is inspected, so balances refresh
                    // on both branches below.
                    TTDataModel.getAsset(true, null);
                    dialog.dismiss();
                    String ticket = response.getString("ticket");
                    // A nonempty ticket means a further step: the same map, now with ticket and
                    // orderno added, goes with the same URI and the tip to a PushFragment. An
                    // empty ticket leads to the success dialog, whose confirm button pops this
                    // fragment.
                    if(ticket.length() > 0)
                    {
                        String orderno = response.getString("orderNo");
                        String tip = response.getString("tip");
                        map.put("ticket",ticket);
                        map.put("orderno",orderno);
                        PushFragment push = new PushFragment("充值");
                        push.uri = "/debt/depoist";
                        push.params = map;
                        push.tip = tip;
                        Toast.makeText(getActivity(),response.getString("retMsg"),Toast.LENGTH_SHORT).show();
                        HomeActivity h = (HomeActivity) getActivity();
                        h.pushFragment(push);
                    }else {
                        new SweetAlertDialog(getActivity(),SweetAlertDialog.SUCCESS_TYPE).setTitleText("提示").setConfirmText("确定")
                                .setContentText(response.getString("retMsg")).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                HomeActivity h = (HomeActivity) getActivity();
                                sweetAlertDialog.dismissWithAnimation();
                                h.popFragment();
                            }
                        }).show();

                    }
                } catch (JSONException e) {
                    // A missing key only prints the trace; the spinner was already dismissed
                    // before the first getString.
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkErr() {
                dialog.dismiss();

            }

            @Override
            public void onError(String msg) {
                dialog.dismiss();
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }
        });
    }

    /**
     * Each getView call inflates a new row and never reuses convertView, so every refresh
     * recreates the rows and repoints amountEdit and submitButton at the new views.
     */
    class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Six fixed rows: 0 amount, 1 value date, 2 card, 3 limit, 4 submit button, 5 notice;
            // onListItemClick relies on 2 being the card row.
            return 6;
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
            View itemView = null;

            if (position == 0) {
                itemView = mInflater.inflate(R.layout.list_item_textinput, null);
                TextView title = (TextView) itemView.findViewById(R.id.title);
                title.setText("充值金额");

                amountEdit = (EditText) itemView.findViewById(R.id.text_input);
                // Input is limited to 9 characters of unsigned digits with a decimal point.
                amountEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
                amountEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                amountEdit.setKeyListener(new DigitsKeyListener(false, true));
                String hint = "建议充值100元以上";
                amountEdit.setHint(hint);
                // The typed amount is restored before the watcher is attached, so this setText
                // does not run the watcher.
                amountEdit.setText(amountText);
                amountEdit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,int before, int count) {
                        //判断小数点后只能输入两位
                        if (s.toString().contains(".")) {
                            // Keeps at most two decimals: for 12.345 the dot is at index 2, 6 - 1
                            // - 2 = 3 is more than 2, and the text is cut to index 5, giving
                            // 12.34.
                            if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                                s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                                amountEdit.setText(s);
                                amountEdit.setSelection(s.length());
                            }
                        }
                        //判断小数点的情况
                        if (s.toString().trim().substring(0).equals(".")) {
                            s = "0" + s;
                            amountEdit.setText(s);
                            amountEdit.setSelection(2);
                        }
                        //判断0的情况
                        if (s.toString().startsWith("0")
                                &&s.toString().trim().length() > 1) {
                            if (!s.toString().substring(1, 2).equals(".")) {
                                amountEdit.setText(s.subSequence(0, 1));
                                amountEdit.setSelection(1);
                            }
                        }
                        //判断小数点的位数
                        if(s.toString().indexOf(".") != s.toString().lastIndexOf(".")
                                && s.toString().lastIndexOf(".") > 0){
                            amountEdit.setText(s.subSequence(0, s.toString().lastIndexOf(".")));
                            amountEdit.setSelection(s.toString().lastIndexOf("."));
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Reads the EditText rather than s, so amountText gets the text after the
                        // corrections made in onTextChanged.
                        amountText = amountEdit.getText().toString();
                        setSubmitButton();
                    }
                });

            } else if (position == 1) {
                itemView = mInflater.inflate(R.layout.list_item_separator, null);
                TextView tv = (TextView) itemView.findViewById(R.id.textSeparator);
                tv.setPadding(0, 20, 0, 20);

                if(TextUtils.isEmpty(profitDate))
                {
                    tv.setText("");
                } else {
                    String date = "预计起息日：" + profitDate;
                    SpannableString stringBuilder = new SpannableString(date);
                    // Coloring starts at index 6, just past the six-character label, so only the
                    // date is orange.
                    stringBuilder = TTStringTools.setStringColor(stringBuilder, getResources().getColor(R.color.ttorange), 6, date.length());
                    tv.setText(stringBuilder);
                }
            } else if (position == 2) {
                itemView = mInflater.inflate(
                        R.layout.list_item_infotext_indicator, null);
                TextView title = (TextView) itemView.findViewById(R.id.text_title);
                TextView value = (TextView) itemView.findViewById(R.id.text_value);
                // Shows bank name and card number, or a prompt to bind a card when card is null.
                if(card != null){
                    title.setText(card.bankName);
                    value.setText(card.cardNum);
                }else{
                    title.setText("请先绑定银行卡");
                }
            }else if (position == 3){
                itemView = mInflater.inflate(
                        R.layout.list_item_texttip, null);
                if(card != null){
                    TTLinkedTextView limitView = (TTLinkedTextView) itemView.findViewById(R.id.text_title);
                    // The single-payment limit is converted from cents by cent2Yuan; the whole
                    // line is gray, then index 4, the first character after the four-character
                    // label, up to one before the end is orange.
                    String link = String.format("支付限额%s",TTStringTools.cent2Yuan(card.limitSingle));
                    SpannableString linked = new SpannableString(link);
                    linked = TTStringTools.setStringColor(linked, Color.GRAY, 0, link.length());
                    linked = TTStringTools.setStringColor(linked, getResources().getColor(R.color.ttorange), 4, link.length() - 1);
                    limitView.setText(linked);
                }
            }else if (position == 4) {
                itemView = mInflater.inflate(R.layout.list_item_button, null);

                submitButton = (Button) itemView.findViewById(R.id.tt_button);
                // Called as soon as the button is rebuilt so its label and enabled state match the
                // restored amount.
                setSubmitButton();
                //防止多次点击
                submitButton.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Goes straight to doDepoist once checkInput passes, without opening
                        // showPayDialog.
                        if (checkInput())
                            doDepoist("");
                    }
                });

            } else {
                // investtip
                itemView = mInflater.inflate(R.layout.list_item_investtip, null);
                TTLinkedTextView tv = (TTLinkedTextView) itemView.findViewById(R.id.text_invest_tip);

                // redeemPos equal to "0" selects the first wording for where money returns; any
                // other value, null included, selects the bank card wording.
                String link = String.format("温馨提示：<br>根据银行的相关规定，部分银行首次绑卡支付有一定限额。 <br>查看<a href=\"\"><u>《银行卡限额通知》</u></a><br>回款方式: <br>您当前的回款方式为回到" + ("0".equals(TTDataModel.user.redeemPos) ? " 零钱宝 " : " 银行卡 ") + ", 您可到 账户中心 中进行修改。");
                tv.setLink(link, new TTLinkedTextView.OnLinkClickListener() {

                    @Override
                    public void onLinkClicked(String str) {
                        // The clicked text is ignored; every link opens the same limits page,
                        // passed to WebViewFragment as the WEB_URL argument.
                        HomeActivity h = (HomeActivity) getActivity();
                        WebViewFragment web = new WebViewFragment();
                        web.setTitle("银行卡限额说明");
                        String url = "https://app.finance.example/category/cg/single?tag=xe";
                        Bundle bundle = new Bundle();
                        bundle.putString("WEB_URL", url);
                        web.setArguments(bundle);
                        h.pushFragment(web);

                    }
                });

            }
            return itemView;
        }

    }

    /**
     * Parses amountText, with empty counting as 0. Above max the last character is dropped and
     * written back, which runs the watcher and this method again: 500001 becomes 50000, which
     * passes. Otherwise the label includes the amount and the button is enabled only from 2
     * upward, so 1.99 gives a disabled plain label.
     */
    private void setSubmitButton() {
        double n = 0;
        if (amountText.length() > 0)
            n = Double.parseDouble(amountText);
        if (n > max) {
            TTTools.showToast(getActivity(), "单笔最大充值金额" + max + "元");
            amountText = amountText.substring(0,amountText.length()-1);
            amountEdit.setText(amountText);
            amountEdit.setSelection(amountText.length());
            return;
        }
        if (n >= 2) {
            submitButton.setText("充值" + amountText + "元");
        } else {
            submitButton.setText("充值");
        }
        if (n >= 2) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

}
