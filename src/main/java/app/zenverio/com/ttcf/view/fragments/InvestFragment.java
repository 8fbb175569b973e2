/*
 * Builds a purchase screen for one product as a ten-row list: an amount field, an income estimate,
 * a value-date line, a choice between paying from the 零钱宝 balance or a bank card, the card's limit
 * with a change-card link, a voucher row, a spacer, a submit button and a closing tip. Every row
 * is rebuilt on each adapter refresh, and the fields holding the amount field, income view,
 * voucher views and submit button are pointed at the newest views each time. Typing updates
 * amountText and calls setSubmitButton, which works out the estimate, the voucher highlight and
 * the button's state and label again. Pressing submit runs checkInput, then either sends the
 * purchase at once for card payment or first asks for a pay password for balance payment. doInvest
 * then posts the purchase and moves on to a follow-up screen or a success dialog. Money from
 * TTDataModel and Product is compared in cents against the typed whole-yuan amount, hence the
 * divisions by 100 throughout.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.TTLinkedTextView;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.password.PasswordDialog;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;
import app.zenverio.com.ttcf.model.Product;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import cn.pedant.sweetalert.SweetAlertDialog;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投资
 */
public class InvestFragment extends TTListFragment implements CardsFragment.CardSelectListener {
    /**
     * Bundle key under which the caller passes the Product; onCreateView reads it back with
     * getSerializable.
     */
    public static final String PRODUCT = "PRODUCT";
    private EditText amountEdit;
    private TextView estimateIncomeView;
    /**
     * Text of the amount field as last seen by its watcher, kept here so that rebuilding row 0
     * restores it; empty means nothing entered, and for a product whose tradeamt is above 0 it is
     * forced to factamt/100.
     */
    private String amountText = "";
    private ListAdapter adapter = null;

    /**
     * Product being bought; onCreateView replaces a missing one with a blank Product, so getCard
     * and doInvest read its id without a null check.
     */
    private Product product = null;
    /**
     * Static, so the chosen payment way is shared by every instance and outlives the fragment;
     * onCreate resets it from the balance, and rows 3 and 4, checkInput and doInvest's endpoint
     * choice all read it.
     */
    private static int type_pay = 0;    // 0:零钱宝支付	1:银行卡支付
    /**
     * Active bank card from TTDataModel, read again on resume, after user info loads and in
     * activeCardChanged; null means no card is bound.
     */
    private TTDataModel.BankCard card;
    /**
     * Voucher picked when row 6 is built; it applies only when its limitAmt parses to more than 0
     * and the amount reaches it, a test repeated in setSubmitButton, showPayDialog and doInvest.
     */
    private TTDataModel.Voucher validVoucher;
    private Button submitButton;
    private PasswordDialog.InputDialogListener inputDialogListener;

    //views for voucher
    private ImageView voucherTipImg;
    private TextView voucherTipTxt;
    /**
     * Root view inflated once and handed back on later onCreateView calls.
     */
    private View rootView;

    /**
     * Page name for the analytics calls, kept in a field so that onPause ends the same page name
     * that onResume started, product name included.
     */
    private String umString = "产品申购";

    public InvestFragment() {
        mTitle = "投资";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is set up here, before any view exists, so the list has its ten rows as soon
        // as it is shown.
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);

        // Defaults to balance payment only when the 零钱宝 balance is above 0, otherwise to card
        // payment.
        if (TTDataModel.assets.amount > 0) type_pay = 0;
        else type_pay = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only on the first call; later calls return the same view with its list.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_invest, null);
        }

        // Missing arguments or a wrong type end up in the catch, leaving product unchanged, and
        // the next line supplies a blank Product if it is still null.
        try {
            product = (Product) getArguments().getSerializable(PRODUCT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (product == null) product = new Product();
        // A view can have only one parent, so the cached root is taken off any container it is
        // still attached to before it is returned for attaching again.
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
        // Fast repeated taps are dropped so one tap does not switch and refresh twice.
        if (TTTools.isFastDoubleClick()) return;

        // Positions match ListAdapter.getView: 4 is the bank-card row, 3 the 零钱宝 row, 6 the
        // voucher row; any other row only gets the refresh and refocus below.
        if (position == 4) {//card
            type_pay = 1;
        } else if (position == 3) {//zero money
            // Choosing the balance is refused while the 零钱宝 amount is 0 or below, leaving the
            // current payment way as it was.
            if (TTDataModel.assets.amount <= 0) {
                Toast.makeText(getActivity(), "零钱宝余额不足，请选择银行卡支付", Toast.LENGTH_SHORT).show();
                return;
            }
            type_pay = 0;
        } else if (position == 6) {//代金券
            // The voucher screen gets the product id as text; the early return means no refresh or
            // refocus happens here.
            HomeActivity h = (HomeActivity) getActivity();
            VoucherFragment voucher = new VoucherFragment();
            voucher.productid = product.id + "";
            h.pushFragment(voucher);
            return;
        }
        // Rebuilding the rows redraws the selected and unselected icons on rows 3 and 4, and row
        // 8's rebuild reruns setSubmitButton for the new payment way.
        adapter.notifyDataSetChanged();

        // Focus goes back to the amount field so typing can go on after switching.
        amountEdit.setFocusable(true);
        amountEdit.setFocusableInTouchMode(true);
        amountEdit.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading it on each resume picks up any change to TTDataModel's active card made while
        // this fragment was not in front.
        card = TTDataModel.getActiveCard();
        loadData();

        // Reset before appending so repeated resumes do not keep lengthening the name.
        umString = "产品申购";
        if (product != null) {
            umString += product.name;
        }
        MobclickAgent.onPageStart(umString); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(umString);
    }

    @Override
    public void activeCardChanged() {
        // Callback from CardsFragment, which row 5 gives this fragment as its listener; the rows
        // are rebuilt to show the new card and its limit.
        card = TTDataModel.getActiveCard();
        adapter.notifyDataSetChanged();
    }

    /**
     * Falls back to a blank Product as onCreateView does, and uses the product's name as the title
     * only when it is not empty.
     */
    private void setProduct(Product p) {
        product = p;
        if (product == null) {
            product = new Product();
        }
        if (!TextUtils.isEmpty(product.name)) {
            mTitle = product.name;
        }
    }

    /**
     * User info and card are requested first, then the product if none is set; each request
     * rebuilds the rows from its own callback, in whatever order the replies arrive.
     */
    protected void loadData() {
        getCard();
        getProduct();
    }

    protected void getProduct() {
        // Runs only when no product is set; it then asks for page 1 of the recommended products
        // and keeps the first row.
        if (product == null) {
            String uri = "/products/plist";
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("page", "1");
            map.put("cycle", "0");
            map.put("recommend", "Y");

            TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
                @Override
                public void onRecv(JSONObject response) {
                    try {
                        JSONArray arr = response.getJSONArray("rows");
                        // An empty rows array keeps the current product, but the rows are still
                        // rebuilt.
                        if (arr.length() > 0) {
                            JSONObject j = arr.getJSONObject(0);
                            Product t = new Product();
                            // Each key is read with a throwing getter, so one missing or mistyped
                            // key jumps to the catch, and then no product is assigned and no
                            // rebuild happens.
                            t.id = j.getInt("id");
                            t.name = j.getString("name");
                            t.syl = (float) j.getDouble("nrate");
                            t.plge = (float) j.getDouble("plge");
                            t.days = j.getInt("days");
                            t.tpn = j.getInt("tpn");
                            t.min = j.getInt("min");
                            t.amt = j.getInt("amt");
                            t.total = j.getInt("total");
                            t.factamt = j.getInt("factamt");
                            t.tradeamt = j.getInt("tradeamt");
                            product = t;
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String msg) {
                    // The application context is used for the toast, which does not depend on this
                    // fragment still being attached.
                    TTTools.showToast(TTApplication.getAppContext(), msg);
                }

                // A network failure leaves the screen as it is, with no message.
                @Override
                public void onNetworkErr() {

                }
            });
        }
    }

    protected void getCard() {
        HashMap<String, String> map = new HashMap<String, String>();
        // The current product id goes with the user-info request; product is set by onCreateView,
        // which runs before onResume reaches here.
        map.put("productid", "" + product.id);

        TTDataModel.getUserInfo(map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                // The reply itself is not read; the active card is taken again from TTDataModel
                // once the request has returned.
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

    protected void showPayDialog() {
        // A new dialog is made on each call, so the isShowing check below passes for it.
        PasswordDialog payDialog = new PasswordDialog(getActivity(), R.style.paydialog, R.layout.passworddialog);

        // The entered password goes straight to doInvest, which sends the purchase from the 零钱宝
        // balance.
        inputDialogListener = new PasswordDialog.InputDialogListener() {
            @Override
            public void onOK(String text) {
                doInvest(text);
            }
        };

        payDialog.setListener(inputDialogListener);
        if (!payDialog.isShowing()) {
            long voucherAmt = 0;
            long amout = 0;
            // An empty or non-integer amount leaves amout at 0.
            try {
                amout = Long.parseLong(amountText);
            } catch (Exception e) {
            }
            // The voucher is subtracted only when its limit parses to more than 0 and the amount
            // reaches it; e.g. amount 1000, limitAmt "500" and voucher amount "20" give payAmount
            // "980", while limitAmt "0" gives "1000" and an amount of 400 gives "400".
            if (validVoucher != null) {
                long voucherLimit = 0;
                try {
                    voucherLimit = Long.parseLong(validVoucher.limitAmt);
                } catch (Exception e) {
                }
                if (!(amout < voucherLimit || voucherLimit <= 0)) {
                    try {
                        voucherAmt = Long.parseLong(validVoucher.amount);
                    } catch (Exception e) {
                    }
                }
            }
            // doInvest sends the full amountText, not this reduced figure, together with the
            // voucher id.
            payDialog.payAmount = String.valueOf(amout - voucherAmt);
            payDialog.show();
        }
    }

    /**
     * Runs the checks in order and stops at the first failure; the bind-card and set-password
     * prompts fall through to return false, so only the last branch can return true.
     */
    public boolean checkInput() {
        if (TextUtils.isEmpty(amountText)) TTTools.showToast(getActivity(), "请输入投资金额!");
        else if (product == null) TTTools.showToast(getActivity(), "暂无可售产品!");
        else if (card == null && type_pay == 1) {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE).setTitleText("提示").setConfirmText("马上绑卡").setCancelText("先不绑卡").setContentText(
                    "请先绑定银行卡!").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    HomeActivity h = (HomeActivity) getActivity();
                    sweetAlertDialog.dismissWithAnimation();
                    h.pushFragment(new AddCardFragment());
                }
            }).show();
        } else if (type_pay == 0 && TTDataModel.user.lenPwd == 0) {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE).setTitleText("提示").setConfirmText("确定").setContentText(
                    "您还未设置支付密码，请先设置支付密码").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    HomeActivity h = (HomeActivity) getActivity();
                    sweetAlertDialog.dismissWithAnimation();
                    h.pushFragment(new SetPasswordFragment());
                }
            }).show();
        } else {
            // An amount that is no whole number, e.g. "150.5", is no multiple of 100 either.
            int n = -1;
            try {
                n = Integer.parseInt(amountText);
            } catch (Exception e) {
            }
            // Products with tradeamt above 0 skip the multiple-of-100 rule, as row 0 fixes their
            // amount from factamt; otherwise 250 gives a remainder of 50 and is refused, 300
            // passes, and a failed parse leaves n at -1, whose remainder is -1.
            if (!(product.tradeamt > 0) && n % 100 != 0) {
                TTTools.showToast(getActivity(), "投资金额必须是100的整数倍!");
                return false;
            }
            double amt = Double.parseDouble(amountText);
            if (type_pay == 0) {
                // Both the balance and the card limit are held in cents and divided by 100 before
                // being compared with the typed yuan amount.
                if (amt > TTDataModel.assets.amount / 100) {
                    TTTools.showToast(getActivity(), "零钱宝余额不足，请选择银行卡支付");
                    return false;
                }
            } else if (type_pay == 1) {
                String toast = "";
                // card is not null here, because the earlier branch catches card payment with no
                // card.
                if (amt > card.limitSingle / 100) {
                    toast = toast + "限额不足";
                    // The message adds the change-card hint only when balance plus investAm is 0
                    // or below, the same condition under which row 5 lets the user switch cards.
                    if ((TTDataModel.assets.amount + TTDataModel.assets.investAm) <= 0) {
                        toast = toast + "，请更换银行卡";
                    }
                    TTTools.showToast(getActivity(), toast);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void doInvest(String pwd) {
        // Sends the typed amount as entered, the password (empty for card payment, which skips the
        // dialog) and the product id.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("amount", amountText);
        map.put("paypwd", pwd);
        map.put("productid", "" + product.id);
        // The voucher id goes in only under the same limit test as in setSubmitButton and
        // showPayDialog, so a voucher that does not apply is not sent.
        if (validVoucher != null) {
            long voucherLimit = 0;
            long amout = 0;

            try {
                voucherLimit = Long.parseLong(validVoucher.limitAmt);
            } catch (Exception e) {
            }
            try {
                amout = Long.parseLong(amountText);
            } catch (Exception e) {
            }

            if (!(amout < voucherLimit || voucherLimit <= 0)) {
                map.put("plgeID", validVoucher.plgeID);
            }
        }
        if (type_pay == 1) {
            map.put("cardid", card.cardId);
        }
        // A non-cancelable spinner covers the screen until one of the three callbacks dismisses
        // it.
        final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("正在请求数据...")
                .fadeColor(Color.DKGRAY).build();
        dialog.setCancelable(false);
        dialog.show();

        // Card payment and balance payment go to different endpoints.
        String uri = type_pay == 1 ? "/debt/purchase" : "/debt/yepurchase";
        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                try {
                    // Assets are requested again, with the flag set, before the reply is handled.
                    TTDataModel.getAsset(true, null);
                    dialog.dismiss();
                    // type_pay is read again when the reply arrives, as a static field.
                    if (type_pay == 1) {
                        String ticket = response.getString("ticket");
                        // A non-empty ticket starts a second step: the same parameter map, now
                        // with ticket and orderno added, goes to PushFragment with the tip and the
                        // card endpoint; an empty ticket leaves the screen as it is.
                        if (ticket.length() > 0) {
                            String orderno = response.getString("orderNo");
                            String tip = response.getString("tip");
                            map.put("ticket", ticket);
                            map.put("orderno", orderno);
                            PushFragment push = new PushFragment();
                            push.uri = "/debt/purchase";
                            push.params = map;
                            push.tip = tip;
                            Toast.makeText(getActivity(), response.getString("retMsg"), Toast.LENGTH_SHORT).show();
                            HomeActivity h = (HomeActivity) getActivity();
                            h.pushFragment(push);
                        }
                    } else {
                        // Balance payment ends with a success dialog whose confirm button pops
                        // this fragment off the stack.
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE).setTitleText("提示").setConfirmText(
                                "确定").setContentText(response.getString("retMsg")).setConfirmClickListener(
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        HomeActivity h = (HomeActivity) getActivity();
                                        sweetAlertDialog.dismissWithAnimation();
                                        h.popFragment();
                                    }
                                }).show();
                    }

                } catch (JSONException e) {
                    // A missing key in the reply is only printed; the spinner has already been
                    // dismissed by then.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                // The spinner is hidden before the server's message is shown.
                dialog.dismiss();
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

            @Override
            public void onNetworkErr() {
                // A network failure only hides the spinner, with no message.
                dialog.dismiss();
            }
        });
    }

    private void setSubmitButton() {
        long n = 0;
        // An amount that is no whole number, e.g. "0." or "150.5", counts as 0.
        if (amountText.length() > 0) {
            try {
                n = Long.parseLong(amountText);
            } catch (Exception e) {
            }
        }
        if (product != null) {
            // The rate is nrate plus plge, and income is worked out in cents from a daily amount
            // floored before multiplying by days: with n = 1000, syl + plge = 0.05 and days 0 (so
            // 30), 100*1000*0.05/365 = 13.69 floors to 13, times 30 gives 390, shown as "3.90元".
            float syl = product.syl + product.plge;
            int days = 30;
            if (product.days > 0) days = product.days;
            long income = ((int) Math.floor(100 * n * syl / 365)) * days;
            // With tradeamt above 0 the estimate uses tradeamt itself in place of 100 × n, so the
            // typed amount has no effect.
            if (product.tradeamt > 0) {
                income = ((int) Math.floor(product.tradeamt * syl / 365)) * days;
            }
            estimateIncomeView.setText(String.format("%d.%02d元", (income / 100), (income % 100)));
        }
        boolean btnVisiable = true;
        String btnString = "提交";
        // First gate is the payment source: an amount above the balance or above the card's
        // single-payment limit, both turned from cents into yuan, disables the button with a
        // message.
        if (type_pay == 0) {
            if (n > TTDataModel.assets.amount / 100) {
                btnVisiable = false;
                btnString = "零钱宝可用余额不足";
            }
        } else if (type_pay == 1 && card != null) {
            if (n > card.limitSingle / 100) {
                btnVisiable = false;
                btnString = "超出银行卡支付限额";
            }
        }

        //设置代金券
        long voucherLimit = 0;
        long voucherAmt = 0;
        // The voucher row turns orange and shows its badge only when the voucher applies;
        // otherwise voucherAmt is zeroed so the pay label below shows the full amount.
        if (validVoucher != null) {
            try {
                voucherLimit = Long.parseLong(validVoucher.limitAmt);
            } catch (Exception e) {
            }
            try {
                voucherAmt = Long.parseLong(validVoucher.amount);
            } catch (Exception e) {
            }

            if (n < voucherLimit || voucherLimit <= 0) {
                voucherAmt = 0;
                voucherTipTxt.setTextColor(getResources().getColor((R.color.gray)));
                voucherTipImg.setVisibility(View.GONE);
            } else {
                voucherTipTxt.setTextColor(getResources().getColor((R.color.ttorange)));
                voucherTipImg.setImageResource(R.drawable.img_voucher_effect);
                voucherTipImg.setVisibility(View.VISIBLE);
            }
        }

        // Product rules run only if the payment-source check passed, so its message wins; a
        // tradeamt above 0 always enables the button, otherwise the amount must be at least min
        // and at most total minus amt, all in cents, e.g. min 10000 shows "最低投资额100元", and total
        // 1000000 with amt 900000 leaves 1000 yuan, so typing 1500 shows "本期剩余申购额度1000元".
        if (product != null && btnVisiable) {
            if (product.tradeamt > 0) {
                btnVisiable = true;
                btnString = amountText + "元抵" + (product.tradeamt / 100) + "元（到期后收益可取）";
            } else if (n < product.min / 100) {
                btnVisiable = false;
                btnString = "最低投资额" + (product.min / 100) + "元";
            } else if (n > (product.total - product.amt) / 100) {
                btnVisiable = false;
                btnString = "本期剩余申购额度" + (String.valueOf((product.total - product.amt) / 100)) + "元";
            } else {
                btnVisiable = true;
                // e.g. 1000 typed with an applicable voucher of 20 reads "支付980元".
                btnString = "支付" + String.valueOf(n - voucherAmt) + "元";
            }
        }
        submitButton.setEnabled(btnVisiable);
        submitButton.setText(btnString);
    }

    /**
     * Adapter for the fixed ten rows; getItem returns null, and each row's content comes from the
     * fragment's fields.
     */
    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Rows: 0 amount, 1 income, 2 value date, 3 balance, 4 bank card, 5 card limit, 6
            // voucher, 7 spacer, 8 submit, and 9 the tip built by the final else branch.
            return 10;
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
            // convertView is never reused, so every refresh inflates fresh views and the
            // fragment's view fields move to them.
            View itemView = null;
            if (position == 0) {
                itemView = mInflater.inflate(R.layout.list_item_textinput, null);
                TextView tv = (TextView) itemView.findViewById(R.id.title);
                tv.setText("投资金额");
                amountEdit = (EditText) itemView.findViewById(R.id.text_input);
                // At most 10 characters can be entered.
                amountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                String hint = "请输入投资金额";
                if (product != null) {
                    // The hint shows the remaining quota, total minus amt, converted from cents.
                    hint = "剩余额度" + TTStringTools.cent2Yuan(product.total - product.amt);
                }
                amountEdit.setHint(hint);
                // amountText is restored before the watcher is attached, so the rebuild itself
                // does not fire the watcher.
                amountEdit.setText(amountText);
                amountEdit.setSelection(amountText.length());

                if (product == null) product = new Product();
                // A tradeamt above 0 fixes the amount at factamt in whole yuan and locks the
                // field.
                if (product.tradeamt > 0) {
                    amountText = "" + (product.factamt / 100);
                    amountEdit.setText(amountText);
                    amountEdit.setEnabled(false);
                }
                amountEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        amountText = amountEdit.getText().toString();
                        // strip a leading zero unless it starts a decimal
                        if (amountText.startsWith("0")) {
                            if (amountText.length() > 1 && !amountText.startsWith("0.")) {
                                amountText = amountText.substring(1);
                                // Setting the text here fires this watcher again; each pass drops
                                // one leading zero, so "007" becomes "07" and then "7", while "0"
                                // alone and "0.5" stay as typed.
                                amountEdit.setText(amountText);
                            }
                        }

                        amountEdit.setSelection(amountText.length());
                        setSubmitButton();
                    }
                });
            } else if (position == 1) {
                itemView = mInflater.inflate(R.layout.list_item_infotext, null);
                TextView tv = (TextView) itemView.findViewById(R.id.text_title);
                // Kept in a field so setSubmitButton can write the estimate; it reads "0元" until
                // that runs.
                estimateIncomeView = (TextView) itemView.findViewById(R.id.text_value);
                if (product != null) {
                    // Products with days above 0 are labelled with an estimate, others with income
                    // at maturity.
                    if (product.days > 0) {
                        tv.setText("预计收益");
                    } else {
                        tv.setText("到期收益");
                    }
                }
                estimateIncomeView.setText("0元");
            } else if (position == 2) {
                itemView = mInflater.inflate(R.layout.list_item_texttip, null);
                TTLinkedTextView tv = (TTLinkedTextView) itemView.findViewById(R.id.text_title);
                Calendar ca = Calendar.getInstance();
                ca.setTime(new Date());
                if (product != null) {
                    // The value date is today plus tpn days, formatted yyyy-MM-dd; tapping the
                    // link does nothing.
                    ca.add(Calendar.DATE, product.tpn);
                } else {
                    ca.add(Calendar.DATE, 1);
                }
                Date tomorrow = ca.getTime();
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String d = sf.format(tomorrow);
                String link = "预计起息日:<a href=\"\"><u>" + d + "</u></a>";
                tv.setLink(link, new TTLinkedTextView.OnLinkClickListener() {
                    @Override
                    public void onLinkClicked(String click) {
                    }
                });
                itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(getActivity(), 30)));
            } else if (position == 4) {
                itemView = mInflater.inflate(R.layout.list_item_infotext_indicator, null);
                ImageView imageView = (ImageView) itemView.findViewById(R.id.icon_indicator);
                TextView tv = (TextView) itemView.findViewById(R.id.text_title);
                TextView tv2 = (TextView) itemView.findViewById(R.id.text_title_tip);
                tv.setText("银行卡");
                if (card != null) {
                    tv2.setText(card.bankName + "(" + card.cardNum + ")");
                } else {
                    tv2.setText("请先绑定银行卡");
                }
                // Rows 3 and 4 each show the selected icon only for their own payment way, so one
                // of the two appears selected.
                if (type_pay == 1) {
                    imageView.setImageResource(R.drawable.icon_pay_selected);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
                } else {
                    imageView.setImageResource(R.drawable.icon_pay_noselect);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
                }
            } else if (position == 3) {
                itemView = mInflater.inflate(R.layout.list_item_infotext_indicator, null);
                TextView tv = (TextView) itemView.findViewById(R.id.text_title);
                TextView tv2 = (TextView) itemView.findViewById(R.id.text_title_tip);
                tv.setText("零钱宝");
                // The balance in cents is shown as yuan with two decimals, e.g. 12345 as "123.45";
                // the span colors from the space after the five-character label up to, but not
                // including, the final 元.
                String tv2Str = "零钱宝总额 " +
                        String.format("%d.%02d", TTDataModel.assets.amount / 100, TTDataModel.assets.amount % 100) +
                        " 元";
                SpannableString span = new SpannableString(tv2Str);
                span = TTStringTools.setStringColor(span, getResources().getColor(R.color.ttorange), 5,
                        tv2Str.length() - 1);
                tv2.setText(span);

                ImageView imageView = (ImageView) itemView.findViewById(R.id.icon_indicator);
                if (type_pay == 0) {
                    imageView.setImageResource(R.drawable.icon_pay_selected);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
                } else {
                    imageView.setImageResource(R.drawable.icon_pay_noselect);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
                }
            } else if (position == 5) {
                itemView = mInflater.inflate(R.layout.list_item_texttip, null);
                // The limit line is built only when a card exists and is blanked unless card
                // payment is chosen; its orange span starts after the six-character label.
                if (card != null) {
                    String link;
                    TTLinkedTextView tv = (TTLinkedTextView) itemView.findViewById(R.id.text_title);
                    link = String.format("本次支付限额%s", TTStringTools.cent2Yuan(card.limitSingle));
                    SpannableString linked = TTStringTools.setStringColor(new SpannableString(link), Color.GRAY, 0, link.length());
                    linked = TTStringTools.setStringColor(linked, getResources().getColor(R.color.ttorange), 6, link.length() - 1);
                    tv.setText(linked);
                    if (type_pay != 1) {
                        tv.setText("");
                    }
                }
                TextView textView = (TextView) itemView.findViewById(R.id.text_value);
                textView.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                textView.setLayoutParams(layoutParams);
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                // Reads bind-card with no card and change-card otherwise; it is empty, and its
                // click does nothing, unless card payment is chosen.
                textView.setText(card == null ? "绑定银行卡" : "更换银行卡");
                if (type_pay != 1) {
                    textView.setText("");
                }
                textView.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if (type_pay == 1) {
                            HomeActivity h = (HomeActivity) getActivity();
                            if (card == null) {
                                h.pushFragment(new AddCardFragment());
                            } else if ((TTDataModel.assets.amount + TTDataModel.assets.investAm) > 0) {
                                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE).setTitleText("提示")
                                        .setConfirmText("确定").setContentText("当前使用的借记卡投资额不为0，不能换卡").setConfirmClickListener(
                                                new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        sweetAlertDialog.dismissWithAnimation();
                                                    }
                                                }).show();
                            } else {
                                CardsFragment cards = new CardsFragment();
                                cards.cardSelectListener = InvestFragment.this;
                                h.pushFragment(cards);
                            }
                        }
                    }
                });
                itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(getActivity(), 30)));
            } else if (position == 6) {//代金券
                itemView = mInflater.inflate(R.layout.list_item_infotext_indicator, null);
                TextView tv = (TextView) itemView.findViewById(R.id.text_title);
                voucherTipTxt = (TextView) itemView.findViewById(R.id.text_title_tip);
                voucherTipImg = (ImageView) itemView.findViewById(R.id.text_title_img);
                tv.setText("代金券");
                int index = 0;
                // The voucher whose plgeID matches VoucherFragment.selectID is used; with no
                // selection or no match, index stays 0, so the first voucher in the list is
                // picked.
                if (!TextUtils.isEmpty(VoucherFragment.selectID)) {
                    for (int i = 0; i < TTDataModel.user.vouchers.size(); i++) {
                        if (VoucherFragment.selectID.compareTo(TTDataModel.user.vouchers.get(i).plgeID) == 0) {
                            index = i;
                            break;
                        }
                    }
                }
                // An empty voucher list clears validVoucher and shows that none is available.
                if (index < TTDataModel.user.vouchers.size()) {
                    validVoucher = TTDataModel.user.vouchers.get(index);
                    voucherTipTxt.setText(TTDataModel.user.vouchers.get(index).name);
                } else {
                    validVoucher = null;
                    voucherTipTxt.setText("无可用代金券");
                }
            } else if (position == 7) {
                itemView = mInflater.inflate(R.layout.list_item_infotext_indicator, null);
                ImageView imageView = (ImageView) itemView.findViewById(R.id.icon_indicator);
                // A 10dp gray spacer with its indicator hidden.
                itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(getActivity(), 10)));
                itemView.setBackgroundResource(R.color.llgray);
                imageView.setVisibility(View.GONE);
            } else if (position == 8) {
                itemView = mInflater.inflate(R.layout.list_item_button, null);
                submitButton = (Button) itemView.findViewById(R.id.tt_button);
                // The new button gets its state at once, not only after the next keystroke.
                setSubmitButton();
                submitButton.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if (checkInput()) {
                            // Card payment goes straight to doInvest with an empty password;
                            // balance payment asks for the pay password first.
                            if (type_pay == 1) {
                                doInvest("");
                            } else if (type_pay == 0) {
                                showPayDialog();
                            }
                        }
                    }
                });
            } else {
                itemView = mInflater.inflate(R.layout.list_item_investtip, null);
                TTLinkedTextView tv = (TTLinkedTextView) itemView.findViewById(R.id.text_invest_tip);
                // A redeemPos of "0" names the 零钱宝 as where repayments go, any other value the
                // bank card.
                String link = String.format("温馨提示：<br>根据银行的相关规定，部分银行首次绑卡支付有一定限额。 <br>查看<a href=\"\"><u>《银行卡限额通知》</u></a><br>回款方式: <br>您当前的回款方式为回到" + ("0".equals(TTDataModel.user.redeemPos) ? " 零钱宝 " : " 银行卡 ") + ", 您可到 账户中心 中进行修改。");
                tv.setLink(link, new TTLinkedTextView.OnLinkClickListener() {
                    @Override
                    public void onLinkClicked(String click) {
                        // The link opens the limit notice in a WebViewFragment, passing the
                        // address under the "WEB_URL" argument key.
                        HomeActivity h = (HomeActivity) getActivity();
                        WebViewFragment web = new WebViewFragment();
                        web.setTitle("银行卡限额通知");
                        String url = "https://app.site.example/category/cg/single?tag=xe";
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
}
