package app.zenverio.com.ttcf.controls.share;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;

/**
 * The share targets, in the order ShareFragment maps positions to platforms: WeChat, WeChat
 * Moments, QQ, QZone, Sina Weibo. Each cell is the platform's icon over its name.
 */
public class ShareGridAdapter extends BaseAdapter {
    private static final String[] NAMES = {"微信", "朋友圈", "QQ", "QQ空间", "新浪微博"};
    private static final int[] ICONS = {R.drawable.share_wechat, R.drawable.share_wxcircle,
            R.drawable.share_qq, R.drawable.share_qzone, R.drawable.share_sina};

    private final Context context;

    public ShareGridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return NAMES.length;
    }

    @Override
    public Object getItem(int position) {
        return NAMES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
            cell.setPadding(0, pad, 0, pad);
            cell.setCompoundDrawablePadding(pad / 2);
        }
        cell.setText(NAMES[position]);
        cell.setCompoundDrawablesWithIntrinsicBounds(0, ICONS[position], 0, 0);
        return cell;
    }
}
