/*
 * Collects a six-digit verification code and submits it with a request whose uri, params and tip
 * the caller assigns before showing the fragment. ListAdapter builds four fixed rows: the tip, the
 * code input, a spacer and a submit button. The input's text watcher keeps captchaString and the
 * button's enabled state in step, and a broadcast carrying "security_code" can fill the input. On
 * submit the code is checked, put into params as "vcode" and sent behind a progress dialog. The
 * response handler picks its follow-up by comparing uri with three paths, then pops fragments on
 * the HomeActivity host.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.view.HomeActivity;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import cn.pedant.sweetalert.SweetAlertDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's ValidFragment check is suppressed for the titled constructor; a fragment that the system
 * re-creates goes through the no-arg constructor, which resets the title to its default.
 */
@SuppressLint("ValidFragment")
public class PushFragment extends TTListFragment {

    /**
     * Starts empty so that the submit button stays disabled until six characters are present; only
     * the input's text watcher updates it.
     */
    private String captchaString="";

    /**
     * Must be set by the caller before a submit, because the click handler puts "vcode" into it;
     * the same map is then sent as the request parameters.
     */
    public HashMap<String,String> params;
    /**
     * Request path; doRequest also compares it to choose the success handling, so a path other
     * than the three it checks gets no follow-up after success.
     */
    public String uri;
    /**
     * Text of the first row, read each time that row is built.
     */
    public String tip;
    /**
     * This field and editTextCaptcha are assigned in ListAdapter.getView when rows 3 and 1 are
     * built, and they are reassigned if those rows are rebuilt.
     */
    private Button submitButton;
    private EditText editTextCaptcha;
    private View rootView;

    private ListAdapter adapter=null;

    public  PushFragment (){
        super();
        mTitle="投资";
    }

    public PushFragment (String mtitle){
        super();
        mTitle=mtitle;
    }


    /**
     * Writing into the input fires its text watcher, so captchaString and the submit button update
     * as if the code had been typed; a null or empty extra is ignored. It needs editTextCaptcha,
     * which exists only after row 1 is built.
     */
    public BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("security_code");
            if (code != null && code.length() > 0) {
                editTextCaptcha.setText(code);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 使用自定义的Adapter
        adapter=new ListAdapter(getActivity());
        setListAdapter(adapter);


        // The receiver is registered on the host activity when the fragment is created, and
        // unregistered when it is destroyed.
        IntentFilter intentFilter = new IntentFilter("SECURITY.CODE.SMS_RECEIVED");
        getActivity().registerReceiver(smsReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here, before the fragment detaches, still reaches the same activity the
        // receiver was registered on.
        getActivity().unregisterReceiver(smsReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated form is kept across view recreations and is detached from any old parent
        // before being returned again.
        if(rootView==null) {
            rootView=inflater.inflate(R.layout.fragment_invest, null);
        }
        ViewGroup p = (ViewGroup)rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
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

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    protected void loadData(){

    }

    boolean canClick=true;

    /**
     * Shows a toast and returns false for an empty code, for fewer than six characters or for more
     * than six; only exactly six returns true, so "12345" gets the error message and "123456"
     * passes.
     */
    public boolean checkInput() {
        boolean result=false;
        if (TextUtils.isEmpty(editTextCaptcha.getText()
                .toString())) {
            Toast.makeText(getActivity(), "请输入验证码", Toast.LENGTH_SHORT).show();
        } else if(editTextCaptcha.getText()
                .toString().length()<6) {
            Toast.makeText(getActivity(), "验证码错误", Toast.LENGTH_SHORT).show();

        } else if(editTextCaptcha.getText()
                .toString().length()>6) {

            Toast.makeText(getActivity(), "验证码不能超过6位", Toast.LENGTH_SHORT).show();

        }else{
            result=true;
        }
        return result;
    }
    // 自定义的Adapter
    class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        public ListAdapter(Context context)
        {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            // The row count is fixed at four, and getView builds each row from its position alone.
            return 4;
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

            // Every call inflates a new view and ignores convertView, because each position has
            // its own layout and rows 1 and 3 must reassign the fields the fragment uses.
            if(position==0){
                view = mInflater.inflate(R.layout.list_item_separator, null);
                TextView separator = (TextView)view.findViewById(R.id.textSeparator);
                separator.setPadding(0, 0, 0, 15);
                separator.setText(tip);
            }else if(position==1){
                view = mInflater.inflate(R.layout.list_item_textinput, null);

                TextView textView = (TextView)view.findViewById(R.id.title);
                textView.setText("验证码");

                editTextCaptcha = (EditText)view.findViewById(R.id.text_input);
                // The length filter stops typing past six characters, the same length that
                // checkInput and setSubmitButton require.
                editTextCaptcha.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
                editTextCaptcha.setHint("请输入验证码");
                editTextCaptcha.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void beforeTextChanged(CharSequence s,int start, int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                        // Every edit refreshes captchaString and then the button, so the button
                        // follows the current length; setSubmitButton needs submitButton, which
                        // exists once row 3 is built.
                        captchaString = editTextCaptcha.getText().toString();
                        setSubmitButton();
                    }
                });
            }
            else if(position==2){
                view = mInflater.inflate(R.layout.list_item_high_separator, null);
            }else{
                view = mInflater.inflate(R.layout.list_item_button, null);
                submitButton = (Button)view.findViewById(R.id.tt_button);
                submitButton.setText("提交");
                // Sets the starting enabled state from the current captchaString, which keeps the
                // button enabled if six characters were entered before this row was rebuilt.
                setSubmitButton();
                submitButton.setOnClickListener(new NoDoubleClickListener()  {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // The flag is cleared while the input is checked and the request is
                        // started, and it is set again right after.
                        if(canClick==true) {
                            canClick=false;
                            if(checkInput())
                            {
                                // Puts the code into the caller's map under "vcode", replacing the
                                // value from any earlier submit.
                                params.put("vcode",captchaString);
                                doRequest();
                            }
                            canClick=true;
                        }
                    }
                });
            }

            return view;
        }
    }

    private void doRequest() {
        {
            // The user cannot cancel this progress dialog, so it stays up until one of the three
            // listener callbacks dismisses it.
            final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text("正在请求数据...")
                    .fadeColor(Color.DKGRAY).build();
            dialog.setCancelable(false);
            dialog.show();


           TTDataModel.request(uri, params, new TTDataModel.TTRequestListener() {
                @Override
                public void onRecv(JSONObject response) {
                    dialog.dismiss();
                    try {


                        // compareTo returns 0 only for equal strings; at most one branch runs, and
                        // any other uri leaves the screen open after the progress dialog closes.
                        if(uri.compareTo("/user/setusecard")==0){
                            // getString throws JSONException when lastCardID is missing, which
                            // skips setActiveCard and popFragment(-2) and only prints the stack
                            // trace.
                            String lastCardID=response.getString("lastCardID");
                            if(lastCardID!=null){
                                TTDataModel.setActiveCard(lastCardID);
                            }
                            ((HomeActivity)getActivity()).popFragment(-2);
                        }else if(uri.compareTo("/debt/purchase")==0){
                            // needUpdateCards is set before the success dialog appears, while the
                            // fragment pops only after the user confirms.
                            TTDataModel.needUpdateCards=true;
                            SweetAlertDialog sd_dialog=new SweetAlertDialog(PushFragment.this.getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                            sd_dialog.setTitleText("提示")
                                    .setConfirmText("确定")
                                    .setContentText(response.getString("retMsg"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            HomeActivity homeActivity=(HomeActivity)PushFragment.this.getActivity();
                                            sweetAlertDialog.dismissWithAnimation();
                                            homeActivity.popFragment(-2);
                                        }
                                    })
                                    .show();
                        }else if(uri.compareTo("/debt/depoist")==0){
                            // Same dialog as the purchase branch, but without setting the card
                            // flag.
                            SweetAlertDialog sd_dialog=new SweetAlertDialog(PushFragment.this.getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                            sd_dialog.setTitleText("提示")
                                    .setConfirmText("确定")
                                    .setContentText(response.getString("retMsg"))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            HomeActivity homeActivity=(HomeActivity)PushFragment.this.getActivity();
                                            sweetAlertDialog.dismissWithAnimation();
                                            homeActivity.popFragment(-2);
                                        }
                                    })
                                    .show();
                        }

                    } catch (JSONException e) {
                        // Reached when a response field is missing; the progress dialog is already
                        // dismissed, so the screen stays open without a message.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String msg) {
                    dialog.dismiss();

                    // An error shows its message in a dialog whose confirm button pops with
                    // popFragment(), while the success paths pass -2.
                    SweetAlertDialog sd_dialog=new SweetAlertDialog(PushFragment.this.getActivity(), SweetAlertDialog.ERROR_TYPE);
                    sd_dialog.setTitleText("提示")
                            .setConfirmText("确定")
                            .setContentText(msg)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    HomeActivity homeActivity=(HomeActivity)PushFragment.this.getActivity();
                                    sweetAlertDialog.dismissWithAnimation();
                                    homeActivity.popFragment();
                                }
                            })
                            .show();
                }

                @Override
                public void onNetworkErr() {
                    // The network-error dialog is shown before the progress dialog is dismissed,
                    // and confirming it pops the same way as in onError.
                    SweetAlertDialog sd_dialog=new SweetAlertDialog(PushFragment.this.getActivity(), SweetAlertDialog.ERROR_TYPE);
                    sd_dialog.setTitleText("提示")
                            .setConfirmText("确定")
                            .setContentText("网络错误")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    HomeActivity homeActivity=(HomeActivity)PushFragment.this.getActivity();
                                    sweetAlertDialog.dismissWithAnimation();
                                    homeActivity.popFragment();
                                }
                            })
                            .show();
                    dialog.dismiss();
                }
            });
        }
    }

    private void setSubmitButton(){
        // Enabled only at exactly six characters: "12345" disables the button and "123456" enables
        // it; submitButton must already be set by row 3.
        if(captchaString.length()==6){
            submitButton.setEnabled(true);
        }else{
            submitButton.setEnabled(false);
        }
    }
}
