package app.zenverio.com.ttcf.controls.share;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.MyGridView;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;

/**
 * Drop-down grid of choices under the title bar. The cell at clickPosition is highlighted with
 * clickDrawable; a tap selects that cell, reports it to listner and closes the window.
 */
public class GridPopWindow extends Dialog {
    /** Top of the window in pixels, i.e. the height of the title bar. */
    public static int PosY = 0;

    public int clickPosition = 0;
    public String[] titles = new String[0];
    public int clickDrawable = R.color.ttorange;
    public AdapterView.OnItemClickListener listner;

    /**
     * @param unused always 0 at the call site
     */
    public GridPopWindow(Context context, int themeResId, int unused) {
        super(context, themeResId);
        setCanceledOnTouchOutside(true);
    }

    public void showDialog() {
        MyGridView grid = new MyGridView(getContext());
        grid.setNumColumns(3);
        int gap = WidgetUtil.Dp2Px(getContext(), 10);
        grid.setPadding(gap, gap, gap, gap);
        grid.setHorizontalSpacing(gap);
        grid.setVerticalSpacing(gap);
        grid.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        grid.setAdapter(new TitleAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickPosition = position;
                if (listner != null) {
                    listner.onItemClick(parent, view, position, id);
                }
                dismiss();
            }
        });
        setContentView(grid);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.TOP;
        lp.y = PosY;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        show();
    }

    private class TitleAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(getContext());

        public int getCount() {
            return titles.length;
        }

        public Object getItem(int position) {
            return titles[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.grid_item_title, null);
            TextView tv = (TextView) view.findViewById(R.id.text);
            tv.setText(titles[position]);
            if (position == clickPosition) {
                tv.setBackgroundResource(clickDrawable);
                tv.setTextColor(getContext().getResources().getColor(R.color.white));
            } else {
                tv.setBackgroundResource(R.color.llgray);
                tv.setTextColor(getContext().getResources().getColor(R.color.ttblack));
            }
            return view;
        }
    }
}
