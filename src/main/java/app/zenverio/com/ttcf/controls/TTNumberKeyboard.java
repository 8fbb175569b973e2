/*
 * A bottom-anchored dialog that shows a twelve-key numeric keypad built from a fixed label table
 * and forwards each tap to a listener set through setKeyboradClick. onCreate inflates the chosen
 * layout, wraps each label in a map under the key "text", and hands that list to an inner adapter
 * that draws the keys. An inner click listener maps grid positions back to the same label table.
 * The listener must be set before the first tap, because each click calls it directly. The layout
 * must contain a gridview and a passworddialog_tip view, and the tip view is hidden on creation.
 */
package app.zenverio.com.ttcf.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTNumberKeyboard extends Dialog{
    /**
     * Key order is grid order. Index 9 (length-3) is the close key and index 11 (length-1), "<",
     * is backspace. Both special positions are derived from the array length, so adding or
     * removing labels shifts which keys act as close and delete, in both the adapter and the click
     * listener.
     */
    private static final String[] TITLE_ARRAY = {"1", "2", "3",
            "4", "5", "6", "7", "8", "9", "关闭", "0", "<"};

    private MyGridView gridview;
    private List<Map<String, Object>> data_list;
    private View passworddialog_tip;

    public interface OnKeykoradClick{
        void onSelect(String key);
        void onClose();
        void onBack();
    }
    Context context;
    /**
     * Layout resource inflated in onCreate. The one-argument constructor sets it to
     * R.layout.passworddialog; the other constructors take it from the caller.
     */
    int layoutRes;

    private OnKeykoradClick keyboradClick;
    public void setKeyboradClick(OnKeykoradClick keyboradClick) {
        this.keyboradClick = keyboradClick;
    }

    /**
     * Leaves window placement, animation and dimming at the dialog defaults. Only the
     * three-argument constructor configures the window.
     */
    public TTNumberKeyboard(Context context) {
        super(context);
        this.context = context;
        layoutRes = R.layout.passworddialog;
    }
    public TTNumberKeyboard(Context context, int resLayout){
        super(context);
        this.context = context;
        layoutRes = resLayout;
    }
    /**
     * Configures the window before onCreate runs. It sets the popup animation style, keeps the
     * soft keyboard hidden, pins the window to the bottom stretched horizontally, and makes the
     * background transparent with no dimming behind. A touch outside dismisses the dialog.
     */
    public TTNumberKeyboard(Context context, int theme, int resLayout) {
        super(context, theme);
        this.context = context;
        this.layoutRes = resLayout;

        this.setCanceledOnTouchOutside(true);
        Window w = this.getWindow();
        w.setWindowAnimations(R.style.popupAnimation);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        w.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        w.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        this.getWindow().setAttributes(lp);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repeated here so the system keyboard also stays hidden for the one- and two-argument
        // constructors, which skip the window setup.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(this.layoutRes);
        // Rebuilt on every onCreate: one map per label, in TITLE_ARRAY order, so adapter positions
        // equal array indices.
        data_list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < TITLE_ARRAY.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("text", TITLE_ARRAY[i]);
            data_list.add(map);
        }
        PasswordAdapter passwordAdapter = new PasswordAdapter(getContext(),
                data_list);
        gridview = (MyGridView) findViewById(R.id.gridview);
        gridview.setAdapter(passwordAdapter);
        gridview.setOnItemClickListener(new ItemClickListener());
        gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));//去点击时默认背景
        passworddialog_tip = findViewById(R.id.passworddialog_tip);
        passworddialog_tip.setVisibility(View.GONE);

    }

    /**
     * Position 11 calls onBack and position 9 calls onClose. Any other position passes its label,
     * so position 10 sends "0" and position 0 sends "1". The grid is disabled while the callback
     * runs and enabled again after it returns.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            gridview.setEnabled(false);
            if (position == TITLE_ARRAY.length-1) {
                keyboradClick.onBack();
            }else if (position == TITLE_ARRAY.length-3) {
                keyboradClick.onClose();
            }else {
                keyboradClick.onSelect(TITLE_ARRAY[position]);
            }
            gridview.setEnabled(true);
        }
    }
    class PasswordAdapter extends BaseAdapter {
        LayoutInflater inflater;
        private List<Map<String, Object>> mData;

        PasswordAdapter(Context context, List<Map<String, Object>> data) {
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mData = data;
        }

        public int getCount() {
            return this.mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item view is inflated for every position; convertView is not used.
            View view = inflater.inflate(R.layout.password_grid_item, null);
            TextView tv = (TextView) view.findViewById(R.id.text);
            tv.setBackgroundColor(Color.WHITE);
            // With no data, or a position past the list, a blank white key is returned.
            if (this.mData == null || this.mData.size() <= position) {
                return view;
            }
            tv.setText(this.mData.get(position).get("text").toString());
            tv.setBackgroundColor(Color.WHITE);
            // The close key at index 9 gets 20sp text and the same grey background as the delete
            // key.
            if(position == TITLE_ARRAY.length-3){
                tv.setTextSize(20);
                tv.setBackgroundColor(Color.parseColor("#e0e0e0"));
            }
            if (position == TITLE_ARRAY.length-1) {
                // For the delete key the whole item is replaced by the layout_pwd_delet view
                // showing the delete icon on grey. The TextView hidden on the next line belongs to
                // the first view, which is discarded.
                view = inflater.inflate(R.layout.layout_pwd_delet, null);
                tv.setVisibility(View.GONE);
                ImageView iv = (ImageView) view.findViewById(R.id.pwd_delet_img);
                iv.setImageResource(R.drawable.delete);
                iv.setBackgroundColor(Color.parseColor("#e0e0e0"));
                view.setBackgroundColor(Color.parseColor("#e0e0e0"));
                iv.setVisibility(View.VISIBLE);
                view.findViewById(R.id.pwd_ll).setVisibility(View.VISIBLE);
            }
            return view;
        }
    }


}
