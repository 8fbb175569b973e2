/*
 * Shows a withdrawal form as a seven-row list: available balance, amount input, expected arrival
 * date, payout card, an explanation link, a submit button and a tip row. onResume reads the active
 * card and refreshes user info, and a card picked in CardsFragment comes back through
 * activeCardChanged; both redraw the list. The typed amount is kept in amountText, which drives
 * the submit button and is sent with the pay password once PasswordDialog confirms. The request
 * goes to the redeem path when assets is set and to the withdraw path otherwise. On success, asset
 * data is reloaded, cards are flagged for refresh and the fragment pops itself.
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
import app.zenverio.com.ttcf.model.AssetsItem;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import cn.pedant.sweetalert.SweetAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawFragment extends TTListFragment implements CardsFragment.CardSelectListener {
    private static final String[] TITLE_ARRAY = {"投资总额", "提现", "提现储蓄卡", "该卡提现额度","到账时间" };

    private ListAdapter adapter = null;
    private View rootView;
    private Button submitButton;
    private EditText amountEdit;
    private PasswordDialog.InputDialogListener inputDialogListener;
    /**
     * Holds the typed amount outside the row views. getView inflates a new input row on every
     * call, so the text is restored from here. It starts empty, which keeps the submit button
     * disabled.
     */
    private String amountText = "";
    /**
     * Payout card taken from TTDataModel's active card. When it is null, row 3 shows only its
     * title and submit asks the user to bind a card.
     */
    public TTDataModel.BankCard card;
    /**
     * Nothing in this class sets it. When it is non-null, doWithdraw adds productid and calls the
     * redeem path instead of the withdraw path.
     */
    public AssetsItem assets;

    public WithdrawFragment() {
        mTitle = "零钱宝提现";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any view exists, because loadData and activeCardChanged call
        // notifyDataSetChanged on it.
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is inflated once and reused whenever the view is recreated. It is detached
        // from any earlier parent first, because adding a view that still has a parent throws
        // IllegalStateException.
        if(rootView == null) {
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
        // Row 3 is the card row. It opens the card picker only when balance plus invested amount
        // is zero or below: 0 + 0 opens it, 500 + 0 does nothing. This fragment registers as the
        // listener, so the choice returns through activeCardChanged.
        if(position == 3) {
            if(TTDataModel.assets.amount + TTDataModel.assets.investAm <= 0) {
                HomeActivity h = (HomeActivity)getActivity();
                CardsFragment cards = new CardsFragment();
                cards.cardSelectListener = this;
                h.pushFragment(cards);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cached card is read first so the rows can show a card at once; loadData reads it
        // again after the server replies.
        card = TTDataModel.getActiveCard();

        loadData();
    }

    protected void loadData() {

        // On a reply the active card is re-read and the list redrawn. Errors toast through the
        // application context, which does not need this fragment to be attached. Network failures
        // are ignored.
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

    @Override
    public void activeCardChanged() {
        card = TTDataModel.getActiveCard();
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds every row from scratch by position and ignores convertView. Any state that must
     * survive a redraw, such as the typed amount, therefore has to live in fragment fields.
     */
    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            super();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Fixed rows: 0 balance, 1 amount, 2 date, 3 card, 4 explanation link, 5 button, 6
            // tip.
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
            View itemView;

            if (position == 0) {
                itemView = mInflater.inflate(R.layout.list_item_separator, null);
                TextView tv = (TextView)itemView.findViewById(R.id.textSeparator);

                long amount = TTDataModel.assets.amount;
                String link = "当前可提现总额：" + TTStringTools.cent2Yuan2(amount) + "元";
                tv.setPadding(0,0,0,15);

                // The prefix 当前可提现总额： is 8 characters long, so the span from 8 to length-1 colours
                // only the number and leaves the trailing 元 uncoloured.
                tv.setText(TTStringTools.setStringColor(new SpannableString(link), getResources().getColor(R.color.ttorange), 8, link.length() - 1));

            } else if(position == 1) {
                itemView = mInflater.inflate(R.layout.list_item_textinput, null);
                TextView title = (TextView) itemView.findViewById(R.id.title);

                title.setText("提现金额");

                amountEdit = (EditText)itemView.findViewById(R.id.text_input);
                // At most 9 characters. DigitsKeyListener(false, true) accepts unsigned digits
                // plus a decimal point.
                amountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
                amountEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                amountEdit.setKeyListener(new DigitsKeyListener(false,true) );
                amountEdit.setHint("请输入提现金额");

                if(!TextUtils.isEmpty(amountText)) {
                    amountEdit.setText(amountText);
                }

                amountEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // 小数点后的数字
                        if (s.toString().contains(".")) {
                            // Cuts input to two decimals. For "12.345" the dot is at index 2, and
                            // 6-1-2=3 is greater than 2, so it keeps "12.34". setText fires the
                            // watcher again, and the second pass leaves the text unchanged.
                            if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                                s = s.toString().subSequence(0,
                                        s.toString().indexOf(".") + 3);
                                amountEdit.setText(s);
                                amountEdit.setSelection(s.length());
                            }
                        }

                        // A lone "." becomes "0.", with the cursor placed after the dot.
                        if (s.toString().trim().substring(0).equals(".")) {
                            s = "0" + s;
                            amountEdit.setText(s);
                            amountEdit.setSelection(2);
                        }

                        // A leading zero not followed by a dot is cut back to the zero alone, so
                        // "05" becomes "0".
                        if (s.toString().startsWith("0")
                                && s.toString().trim().length() > 1) {
                            if (!s.toString().substring(1, 2).equals(".")) {
                                amountEdit.setText(s.subSequence(0, 1));
                                amountEdit.setSelection(1);
                            }
                        }
                        //控制小数输入
                        int lastIndex = s.toString().lastIndexOf(".");
                        int firstIndex = s.toString().indexOf(".");
                        // Two dots make firstIndex differ from lastIndex. The text is cut at the
                        // later dot, so "1.2." becomes "1.2".
                        if(firstIndex != lastIndex) {
                            if(lastIndex > 0) {
                                amountEdit.setText(s.subSequence(0, lastIndex));
                                amountEdit.setSelection(lastIndex);
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs after onTextChanged's corrections. The result is copied to
                        // amountText so a rebuilt row and the pay dialog see it, and the button
                        // then follows the new value.
                        amountText = amountEdit.getText().toString();

                        setSubmitButton();
                    }
                });
            } else if(position == 2) {
                itemView = mInflater.inflate(R.layout.list_item_texttip, null);
                TTLinkedTextView tv = (TTLinkedTextView)itemView.findViewById(R.id.text_title);

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                // dayOffset is 2 when getTimesNow() exceeds getTimeOfHour(15), otherwise 1. That
                // many getOneDayTime() spans are added to the current time, and the result is
                // formatted as yyyy-MM-dd.
                int dayOffset = TTTools.getTimesNow() > TTTools.getTimeOfHour(15) ? 2 : 1;
                String dateFormat = df.format(new Date(dayOffset * TTTools.getOneDayTime() + TTTools.getTimesNow()));

                String link = "预计到账时间：<a href=\"\"><u>" + dateFormat + "</u></a>";

                // The click handler is empty, so the date only looks like a link.
                tv.setLink(link, new TTLinkedTextView.OnLinkClickListener() {
                    @Override
                    public void onLinkClicked(String url) {

                    }
                });
            } else if(position == 3) {
                itemView = mInflater.inflate(R.layout.list_item_infotext_indicator, null);
                TextView title = (TextView) itemView.findViewById(R.id.text_title);
                TextView text = (TextView) itemView.findViewById(R.id.text_value);

                itemView.findViewById(R.id.icon_indicator).setVisibility(View.GONE);
                title.setText("提现银行卡");

                // Without a card, the value text keeps whatever the layout gives it.
                if(card != null) {
                    text.setText(card.bankName + card.cardNum);

                }

            } else if(position == 4) {
                itemView = mInflater.inflate(R.layout.list_item_texttip, null);
                TTLinkedTextView tv = (TTLinkedTextView)itemView.findViewById(R.id.text_title);

                // The link is shown only when a card is present. Clicking it pushes a
                // WebViewFragment, with the page address passed under the key WEB_URL.
                if(card != null) {
                    String link = "零钱宝<a href=\"\"><u> 提现说明 </u></a>";

                    tv.setLink(link, new TTLinkedTextView.OnLinkClickListener() {
                        @Override
                        public void onLinkClicked(String click) {
                            WebViewFragment web = new WebViewFragment();
                            web.setTitle("零钱宝提现说明");

                            String url = "https://app.company.example/category/cg/single?tag=txsm";
                            Bundle bundle = new Bundle();
                            bundle.putString("WEB_URL", url);
                            web.setArguments(bundle);

                            HomeActivity h = (HomeActivity) getActivity();
                            h.pushFragment(web);
                        }
                    });
                }
            } else if(position == 5) {
                itemView = mInflater.inflate(R.layout.list_item_button, null);

                submitButton = (Button)itemView.findViewById(R.id.tt_button);
                // Sets the button state at once, because amountText may already hold text from
                // before the list was redrawn.
                setSubmitButton();
                submitButton.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Reads the amountEdit field, which points at the input from the most
                        // recently built row 1.
                        String amount = amountEdit.getText().toString();

                        if(amount.length() < 1) {
                            Toast.makeText(getActivity(), "请输入取现金额", Toast.LENGTH_SHORT).show();
                            return;
                        }


                        // Checks run in order. A lenPwd of 0 prompts the user to set a payment
                        // password, and confirming pushes SetPasswordFragment. A missing card is
                        // reported only after that check passes, and the pay dialog opens only
                        // when both pass.
                        if (TTDataModel.user.lenPwd == 0) {
                            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
                            dialog.setTitleText("提示")
                                    .setConfirmText("马上设置")
                                    .setCancelText("暂不设置")
                                    .setContentText("您还未设置支付密码，请先设置支付密码")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            HomeActivity h = (HomeActivity) getActivity();
                                            sweetAlertDialog.dismissWithAnimation();
                                            h.pushFragment(new SetPasswordFragment());
                                        }
                                    }).show();
                        } else if (card == null) {
                            // The money goes to the active card, so one must be bound first.
                            Toast.makeText(getActivity(), "请先绑定银行卡", Toast.LENGTH_SHORT).show();
                        } else {
                            showPayDialog();
                        }
                    }
                });


            } else {
                itemView = mInflater.inflate(R.layout.list_item_investtip, null);
            }
            return itemView;
        }
    }

    protected void showPayDialog() {
        // A new dialog is built on each call. It is shown with amountText as its payAmount, so the
        // user sees the amount about to be sent.
        final PasswordDialog payDialog= new PasswordDialog(getActivity(), R.style.paydialog, R.layout.passworddialog);

        inputDialogListener = new PasswordDialog.InputDialogListener() {
            @Override
            public void onOK(String text) {
                // The password the user entered goes straight into the withdrawal request.
                doWithdraw(text);
            }
        };

        payDialog.setListener(inputDialogListener);
        if(!payDialog.isShowing()) {
            payDialog.payAmount = amountText;
            payDialog.show();
        }
    }

    private void doWithdraw(String pwd) {
        HashMap<String, String> map = new HashMap<>();
        // The amount is sent exactly as typed, already limited to two decimals by the watcher.
        map.put("amount", amountText);
        map.put("paypwd", pwd);

        if(assets != null) {
            map.put("productid", "" + assets.productID);
        }

        // card is set by now: the submit button checks it. Its cardId is read without a check.
        map.put("cardid", card.cardId);

        final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("正在请求数据...")
                .fadeColor(Color.DKGRAY).build();
        // Not cancelable, so it stays up until one of the three callbacks below dismisses it.
        dialog.setCancelable(false);
        dialog.show();


        String uri;

        // assets decides the path: redeem when set, withdraw when null.
        if(assets != null) {
            uri = "/debt/redeem";
        } else {
            uri = "/debt/withdraw";
        }

        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                dialog.dismiss();

                try {
                    // Reloads assets and flags the card list for refresh before the success dialog
                    // appears. If retMsg is missing, the JSONException skips the dialog; the
                    // progress dialog has already been dismissed at that point.
                    TTDataModel.getAsset(true, null);
                    TTDataModel.needUpdateCards = true;

                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("提示")
                            .setConfirmText("确定")
                            .setContentText(response.getString("retMsg"))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    HomeActivity h = (HomeActivity) getActivity();
                                    sweetAlertDialog.dismissWithAnimation();
                                    // Confirming the success message leaves this screen.
                                    h.popFragment();
                                }
                            }).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                dialog.dismiss();
                // The server message is shown as a toast and the form stays as it is, so the user
                // can retry.
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

            @Override
            public void onNetworkErr() {
                // A network failure only removes the progress dialog and shows no message.
                dialog.dismiss();
            }
        });

    }

    private void setSubmitButton() {
        // Enabled only when the amount parses above 0.01. "0.01" becomes the float 0.0099999998,
        // which is not above the double 0.01, so the button stays disabled. "0.02" passes and the
        // label becomes 提现0.02元.
        if(amountText.length() > 0 && (Float.parseFloat(amountText) > 0.01)) {
            submitButton.setEnabled(true);
            submitButton.setText("提现" + amountText + "元");
        } else {
            submitButton.setEnabled(false);
            submitButton.setText("提交");
        }
    }

}
