/*
 * Lists the user's bank cards from the shared TTDataModel.user.bankCards in a swipe-menu
 * RecyclerView whose last row is an add-card button, and lets the user switch the card in use or
 * unbind a card. onResume calls loadData, which fetches user info through TTDataModel and then
 * redraws the adapter; the adapter reads its rows straight from that shared list. When a
 * CardSelectListener is set, tapping a card calls changeCard, and the server reply either opens a
 * PushFragment carrying a ticket or notifies the listener and pops this fragment. Unbinding runs
 * through a confirm dialog, the request in deleteCard and a result dialog whose button removes the
 * card locally and reloads.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.swipmenu.SwipeMenuRecyclerView;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import cn.pedant.sweetalert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 银行卡 Fragment
 */
public class CardsFragment extends TTFragment implements AdapterView.OnItemClickListener  {
    /**
     * Callback run after the active card is switched without a ticket step; while no listener is
     * set, card taps in onItemClick and in the adapter's rows start no change.
     */
    public interface CardSelectListener{
        void activeCardChanged();
    };
    /**
     * The inflated layout is cached so that a later onCreateView reuses the same view and list
     * instead of inflating again.
     */
    private View rootView;
    private SwipeMenuRecyclerView listView;
    private CardListAdapter adapter=null;
    /**
     * Package-private and not assigned in this class; while it is null the screen only lists, adds
     * and unbinds cards.
     */
    CardSelectListener cardSelectListener;

    public CardsFragment(){
        this.mTitle = "银行卡";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and the list lookup happen only on the first call; later calls work on the
        // cached root.
        if(rootView==null){
            rootView = inflater.inflate(R.layout.fragment_card,null);
            listView = (SwipeMenuRecyclerView) rootView.findViewById(R.id.fragment_attention_Subjects);
        }
        // The button and its listener are set again on every call, on a cached or a fresh root;
        // the handler casts the host activity to HomeActivity.
        Button button = (Button)rootView.findViewById(R.id.tt_button);
        button.setText(R.string.hint_add_card);
        button.setOnClickListener(new NoDoubleClickListener(){
            @Override
            public void onNoDoubleClick(View v) {
                HomeActivity h = (HomeActivity)getActivity();
                h.pushFragment(new AddCardFragment());
            }
        });

        // A new adapter replaces the old one on every onCreateView; it holds no card data of its
        // own, so nothing is lost by the swap.
        adapter = new CardListAdapter(getActivity());

        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(adapter);
        // The slide-in animator runs add, remove, move and change animations for 1000 ms each,
        // including the removal that notifyItemRemoved in deleteCard starts.
        listView.setItemAnimator(new SlideInLeftAnimator());
        listView.getItemAnimator().setAddDuration(1000);
        listView.getItemAnimator().setRemoveDuration(1000);
        listView.getItemAnimator().setMoveDuration(1000);
        listView.getItemAnimator().setChangeDuration(1000);


        // A reused root may still hang in the container from an earlier view creation; detaching
        // it first keeps the fragment manager from failing with "child already has a parent" when
        // it adds the view again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Cards are fetched again each time the fragment resumes, so changes made on other screens
        // appear when the user comes back.
        this.loadData();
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
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Taps inside the TTTools fast-double-click window are ignored, and with no listener set,
        // no card change is sent.
        if(TTTools.isFastDoubleClick())
            return;

        if(this.cardSelectListener==null){
            return;
        }

        // Adapter position p maps to card index p - 1; with 2 cards, position 2 selects card 1,
        // while position 3 fails 2 < 2 and is ignored.
        if(position-1 < TTDataModel.user.bankCards.size()){
            final TTDataModel.BankCard card = TTDataModel.user.bankCards.get(position-1);

            this.changeCard(card);
        }
    }

    /**
     * Sends the card id to /user/setusecard and lets the reply pick the next step: a ticket leads
     * to a PushFragment that repeats the same uri with card id, ticket and tip; no ticket means
     * the change is done, so the listener is told and this fragment is popped.
     */
    private void changeCard(final TTDataModel.BankCard card){
        HashMap<String,String> map = new HashMap<>();
        map.put("cardid", card.cardId);

        TTDataModel.request("/user/setusecard", map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject json) {
                // ticket, lastCardID and tip are optional keys; the has() checks keep an absent
                // key from throwing, so each stays null when missing.
                String ticket=null;
                try {
                    if (json.has("ticket")) {
                        ticket = json.getString("ticket");
                    }
                    String lastCardID=null;
                    if(json.has("lastCardID")){
                        lastCardID = json.getString("lastCardID");
                    }
                    String tip=null;
                    if(json.has("tip")){
                        tip = json.getString("tip");
                    }
                    // When the reply names a card id, it is marked active in the shared model
                    // before either branch runs, so it is set in the ticket case too.
                    if(lastCardID!=null){
                        TTDataModel.setActiveCard(lastCardID);
                    }

                    HomeActivity h = (HomeActivity) getActivity();
                    if (ticket != null) {
                        PushFragment push = new PushFragment();
                        push.uri = "/user/setusecard";
                        HashMap<String,String> params= new HashMap<>();
                        params.put("cardid",card.cardId);
                        params.put("ticket",ticket);
                        // tip may be null here; HashMap accepts null values, so the key is stored
                        // with null.
                        params.put("tip",tip);
                        push.params=params;
                        push.tip = tip;
                        // getActivity() returns null once the fragment is detached, so navigation
                        // is skipped when the reply arrives late.
                        if (h != null) {
                            h.pushFragment(push);
                        }
                    } else {
                        // The listener is not checked here; both callers start a change only when
                        // it is set.
                        cardSelectListener.activeCardChanged();
                        if (h != null) {
                            h.popFragment();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                // The toast uses the application context, which stays usable even when the
                // fragment has lost its activity.
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

            @Override
            public void onNetworkErr() {

            }
        });
    }

    /**
     * Unbinds the card behind a blocking progress dialog and reports the result in a dialog;
     * position is the adapter position taken when the user confirmed and is used to animate the
     * row away. A null card returns before any request or dialog.
     */
    private void deleteCard(final TTDataModel.BankCard card ,final int position){

        if(card==null)
            return;

        HashMap<String,String> map = new HashMap<>();
        map.put("cardid", card.cardId);

        final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("请稍后...")
                .fadeColor(Color.DKGRAY).build();
        // Not cancelable, so it stays up for the whole request; each of the three callbacks
        // dismisses it first.
        dialog.setCancelable(false);
        dialog.show();
        TTDataModel.request("/user/unbindbank", map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject json) {

                dialog.dismiss();
                // The reply can arrive after the fragment is detached, when getActivity() returns
                // null; then no dialog is shown.
                if (getActivity() == null)
                    return;

                new SweetAlertDialog(CardsFragment.this.getActivity(), 4)
                        .setTitleText("解绑完成")
                        .setConfirmText("我知道了")
                        .setContentText("如果您想继续投资，可以重新绑卡")
                        .setCustomImage(R.drawable.card_del_error)
                        .setCancelBg(R.drawable.cancel_btn_bg)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();

                                // The card leaves the shared list before notifyItemRemoved, so the
                                // adapter's count already matches; loadData then refetches and
                                // redraws all rows. Exceptions from these steps are printed and do
                                // not escape the click handler.
                                try {
                                    TTDataModel.user.bankCards.remove(card);
                                    adapter.notifyItemRemoved(position);
                                    loadData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .show();
            }

            @Override
            public void onError(String error) {
                dialog.dismiss();
                if (getActivity() == null)
                    return;

                new SweetAlertDialog(CardsFragment.this.getActivity(), 4)
                        .setTitleText("无法解绑")
                        .setConfirmText("确定")
                        .setContentText(error)
                        .setCustomImage(R.drawable.card_del)
                        .setCancelBg(R.drawable.cancel_btn_bg)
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
                dialog.dismiss();
            }
        });
    }

    /**
     * Refreshes user info through TTDataModel.getUserInfo and redraws on success; nothing is read
     * from the reply here, because the adapter reads the card list from TTDataModel.user.
     */
    protected void loadData() {
        TTDataModel.getUserInfo(new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject json) {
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
     * Rows are the cards plus one trailing row: with n cards there are n + 1 rows, rows 0 to n - 1
     * are cards (type 1) and row n is the add-card button (type 0); 2 cards give 3 rows with the
     * button at position 2.
     */
    class CardListAdapter
            extends RecyclerView.Adapter<CardListAdapter.ViewHolder> {
        private LayoutInflater mInflater = null;

        public CardListAdapter(Context context) {
            this.mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * One holder class serves both row types; onCreateViewHolder fills only the fields of its
         * type and the rest stay null.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            View view;
            ImageView cardImg;
            TextView cardName;
            TextView cardLimit;
            TextView delete;
            Button btnAdd;
            public ViewHolder(View v){
                super(v);
                view = v;
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // The type is derived from the position again, matching the holder that
            // onCreateViewHolder built for that type.
            if(this.getItemViewType(position)==1) {
                final TTDataModel.BankCard card = TTDataModel.user.bankCards.get(position);

                // The row shows the card at its own index, with both limits formatted by
                // TTStringTools.easyReadValue.
                ImageLoader.getInstance().displayImage(card.iconUrl,holder.cardImg);
                holder.cardName.setText(card.bankName + "(" + card.cardNum + ")");
                holder.cardLimit.setText("单笔限额"
                        + TTStringTools.easyReadValue(card.limitSingle) + ",日累计限额"
                        + TTStringTools.easyReadValue(card.limitDay));

                // The card is captured at bind time, but the position is read from the holder only
                // when the user confirms, so it matches where the row sits at that moment.
                holder.delete.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {

                        new SweetAlertDialog(getActivity(), 4)
                                .setTitleText("确定解绑银行卡吗？")
                                .setConfirmText("残忍解绑")
                                .setCancelText("取消解绑")
                                .setContentText("银行卡解绑后，将无法继续赚钱！")
                                .setCustomImage(R.drawable.card_del)
                                .setCancelBg(R.drawable.cancel_btn_bg)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // The unbind request starts before this dialog closes;
                                        // deleteCard shows its own progress dialog.
                                        deleteCard(card, holder.getAdapterPosition());
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                })
                                .show();
                    }
                });
                holder.view.setOnClickListener(new NoDoubleClickListener(){
                    @Override
                    public void onNoDoubleClick(View v) {
                        if(cardSelectListener!=null)
                            changeCard(card);
                    }
                });
            }
            else{
                // Any animation still set on the button row's view is cleared before it is
                // rebound.
                holder.itemView.clearAnimation();

                holder.btnAdd.setText("+添加银行卡");
                holder.btnAdd.setOnClickListener(
                        new NoDoubleClickListener(){
                            @Override
                            public void onNoDoubleClick(View v) {
                                HomeActivity h = (HomeActivity)getActivity();
                                h.pushFragment(new AddCardFragment());
                            }
                        });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder viewHolder;

            // Type 1 rows inflate the bank card layout and any other type the button layout; each
            // branch looks up only ids from its own layout.
            if(viewType==1) {
                View v =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_bankcard, parent, false);

                viewHolder = new ViewHolder(v);
                viewHolder.cardImg = (ImageView)v.findViewById(R.id.imageview);
                viewHolder.cardName = (TextView)v.findViewById(R.id.bank_name);
                viewHolder.cardLimit = (TextView)v.findViewById(R.id.card_num);
                viewHolder.delete = (TextView)v.findViewById(R.id.btDelete);
            }
            else{
                View v =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.list_item_button, parent, false);
                viewHolder = new ViewHolder(v);
                viewHolder.btnAdd = (Button)v.findViewById(R.id.tt_button);

                // The cast requires the button's layout params to be LinearLayout params; the 10
                // dp top and bottom margins are converted to pixels for the current screen.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)viewHolder.btnAdd.getLayoutParams();
                lp.topMargin= (int) TTTools.dip2px(getActivity(),10);
                lp.bottomMargin=(int)TTTools.dip2px(getActivity(),10);
                viewHolder.btnAdd.setLayoutParams(lp);
                viewHolder.view.setBackgroundResource(R.color.white);
            }

            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // The extra one is the add-card row, so an empty card list still shows the button.
            return TTDataModel.user.bankCards.size()+1;
        }

        /**
         * Ids equal positions, so a row's id changes when the rows before it change.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public int getItemViewType(int position) {
            // With 2 cards, positions 0 and 1 return 1 (card rows) and position 2 returns 0
            // (button row).
            return position < TTDataModel.user.bankCards.size() ? 1 : 0;
        }
    }

    /**
     * Item animator that only animates additions: each new row slides in from its full width off
     * the left edge while fading to opaque over 100 ms. Removals are queued and finish unanimated,
     * and moves and changes are declined.
     */
    public class MyItemAnimator extends RecyclerView.ItemAnimator {

        /**
         * Holders wait here from animateAdd until runPendingAnimations starts them, and each one
         * leaves the list when its animation ends; isRunning is true while either list holds a
         * holder.
         */
        List<RecyclerView.ViewHolder> mAnimationAddViewHolders = new ArrayList<RecyclerView.ViewHolder>();
        List<RecyclerView.ViewHolder> mAnimationRemoveViewHolders = new ArrayList<RecyclerView.ViewHolder>();

        /**
         * RecyclerView calls this after the animate calls of a layout pass; each queued add gets
         * its own AnimatorSet, and the overall finish is dispatched once both lists are empty.
         */
        @Override
        public void runPendingAnimations() {
            // run add animation
            if (!mAnimationAddViewHolders.isEmpty()) {
                for (final RecyclerView.ViewHolder viewHolder : mAnimationAddViewHolders) {
                    final View target = viewHolder.itemView;
                    // 属性动画
                    AnimatorSet animator = new AnimatorSet();
                    animator.playTogether(
                            ObjectAnimator.ofFloat(target, "translationX", -target.getMeasuredWidth(), 0),
                            ObjectAnimator.ofFloat(target, "alpha", target.getAlpha(), 1)
                    );
                    animator.setTarget(target);
                    animator.setDuration(100);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Only the overall finish is dispatched, and only after the last add
                            // leaves the list and no removal is left.
                            mAnimationAddViewHolders.remove(viewHolder);
                            if (!isRunning()) {
                                dispatchAnimationsFinished();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    animator.start();
                }

            }
            // Removals are not animated: each one finishes at once.
            if (!mAnimationRemoveViewHolders.isEmpty()) {
                for (RecyclerView.ViewHolder viewHolder : mAnimationRemoveViewHolders) {
                    dispatchRemoveFinished(viewHolder);
                }
                // The list is cleared after the loop rather than inside it, so it is not changed
                // while being iterated.
                mAnimationRemoveViewHolders.clear();
                if (!isRunning()) {
                    dispatchAnimationsFinished();
                }
            }

        }

        @Override
        public boolean animateRemove(RecyclerView.ViewHolder viewHolder) {
            // List.add returns true here, which tells RecyclerView to call runPendingAnimations
            // for this holder.
            return mAnimationRemoveViewHolders.add(viewHolder);
        }

        @Override
        public boolean animateAdd(RecyclerView.ViewHolder viewHolder) {
            return mAnimationAddViewHolders.add(viewHolder);
        }

        @Override
        public void endAnimation(RecyclerView.ViewHolder viewHolder) {
        }

        @Override
        public void endAnimations() {
        }

        @Override
        public boolean isRunning() {
            return !(mAnimationAddViewHolders.isEmpty() && mAnimationRemoveViewHolders.isEmpty());
        }

        @Override
        public boolean animateMove(RecyclerView.ViewHolder viewHolder, int fromX, int fromY, int toX, int toY) {
            return false;
        }

        @Override
        public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
            return false;
        }
    }

}
