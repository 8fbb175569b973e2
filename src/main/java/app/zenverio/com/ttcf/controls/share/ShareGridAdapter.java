package app.zenverio.com.ttcf.controls.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

    private LayoutInflater mInflater = null;

    public ShareGridAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        View view = mInflater.inflate(R.layout.grid_item_share, null);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageResource(ICONS[position]);
        TextView name = (TextView) view.findViewById(R.id.text);
        name.setText(NAMES[position]);
        return view;
    }
}
