/*
 * Shows a pull-to-refresh share page with a QR code of UMShare.shareUrl, drawn in a diagonal color
 * gradient, above a grid of share targets. onCreateView inflates the cached layout, wires refresh,
 * sizes the image from the measured area width, fills the grid and starts the share setup. The QR
 * code is drawn at once and again when the share message request succeeds. createQRImage encodes
 * with ZXing, crops the border through updateBit and colors each set module through getColor.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.MyGridView;
import app.zenverio.com.ttcf.controls.share.ShareGridAdapter;
import app.zenverio.com.ttcf.controls.share.SharePopWindow;
import app.zenverio.com.ttcf.controls.share.UMShare;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.TTApplication;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Hashtable;

import org.json.JSONObject;

public class ShareFragment extends TTFragment{

	private ScrollSwipeRefreshLayout mRefreshLayout;
	private ScrollView mScrollView;

    /**
     * Fallback used only until initImageView replaces it with the measured area width; every QR
     * draw requests 46% of it.
     */
    private int width = 720;
	/**
	 * Inflated once and kept when the view is re-created, so onCreateView must detach it from any
	 * earlier parent.
	 */
	private View rootView = null;
	private ImageView imageView;
    private static final String[] TITLE_ARRAY = {"分享有好礼", "让朋友扫描二维码就可以安装 辣椒理财赚钱了","","你还可以分享到一下平台","" };
	public ShareFragment()
	{
		mTitle = "分享我们";
	}

    /**
     * Each pull reruns initShareALl, whose callbacks turn the spinner off.
     */
    private void initSwipRefresh(){
		mRefreshLayout = (ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);
		mScrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
		mRefreshLayout.setViewGroup(mScrollView);

		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(){
				initShareALl();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

        super.onCreate(savedInstanceState);
	}

    /**
     * Requests the share message asynchronously; initShareContent runs right away and again when
     * the reply arrives. Every listener path clears the refresh spinner, and only success redraws
     * the QR code with the current shareUrl.
     */
    private void initShareALl(){
        UMShare.initShare(getActivity());
        UMShare.initShareMsg(getActivity(), new TTDataModel.TTRequestListener() {
			@Override
			public void onRecv(JSONObject json) {
				mRefreshLayout.setRefreshing(false);
				UMShare.initShareContent(getActivity());
				// For width 720 this asks for (int)(0.46 * 720) = 331 pixels.
				createQRImage(UMShare.shareUrl, imageView, (int)(0.46 * width));
			}

			@Override
			public void onError(String msg) {
				mRefreshLayout.setRefreshing(false);
				TTTools.showToast(TTApplication.getAppContext(), msg);
			}

			@Override
			public void onNetworkErr() {
				mRefreshLayout.setRefreshing(false);
			}
		});
        UMShare.initShareContent(getActivity());

    }
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates; later calls reuse the view but still rerun every init
		// step, which registers listeners again and starts another share request.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_share, null);
		}
		initSwipRefresh();
        initImageView();
        initShareView();
        initShareALl();
        // Android rejects adding a view that already has a parent, so a reused rootView is
        // detached from its old container first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

    private void initImageView()
    {
        imageView = (ImageView)rootView.findViewById(R.id.imageView);
        width = TTTools.getAreaOne(getActivity()).mWidth;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();
        // A square of 90% of width, shown with CENTER scaling so the bitmap is not scaled; width
        // 720 gives a 648-pixel view around a code of at most 331 pixels.
        params.height =  (int)(width * 0.9) ;
        params.width  =  (int)(width * 0.9) ;
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // Draws nothing if shareUrl is null or empty; the success callback in initShareALl draws
        // again later.
        createQRImage(UMShare.shareUrl, imageView, (int)(0.46 * width));
    }

    private void initShareView()
    {
        MyGridView gridView = (MyGridView)rootView.findViewById(R.id.gridview);
        ShareGridAdapter adapter = new ShareGridAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setLongClickable(false);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 4 each select one fixed share media, so this order has to match
                // the items ShareGridAdapter shows; other positions do nothing.
                switch (position)
                {
                    case 0:
                        UMShare.mController.postShare(getActivity(), SHARE_MEDIA.WEIXIN, SharePopWindow.snsPostListener);
                        break;
                    case 1:
                        UMShare.mController.postShare(getActivity(), SHARE_MEDIA.WEIXIN_CIRCLE, SharePopWindow.snsPostListener);
                        break;
                    case 2:
                        UMShare.mController.postShare(getActivity(), SHARE_MEDIA.QQ, SharePopWindow.snsPostListener);
                        break;
                    case 3:
                        UMShare.mController.postShare(getActivity(), SHARE_MEDIA.QZONE, SharePopWindow.snsPostListener);
                        break;
                    case 4:
                        UMShare.mController.postShare(getActivity(), SHARE_MEDIA.SINA, SharePopWindow.snsPostListener);
                        break;
                    default:break;
                }
            }
        });
    }

    /**
     * With s = col + row, red falls from 49 and blue rises from 60 as s nears count, green stays
     * 155, all by integer division. For a 100x100 code, count 200 and s 100 give red 49 - 3900/200
     * = 30 and blue 12000/200 + 60 = 120.
     */
    private static int getColor(int col, int row,int count) {

        int a = 255;
        int r = 49 - (39 * (col + row)) / count;
        int g = 155;
        int b = (120 * (col + row)) / count + 60;

        return Color.argb(a, r, g, b);
    }

    /**
     * Leaves imgIV unchanged for a null or empty url. Encodes as UTF-8, crops with margin 0, then
     * paints set modules with the gradient and the rest white into an ARGB_8888 bitmap whose size
     * comes from the cropped matrix. Only WriterException is caught.
     */
    public static void createQRImage(String url, ImageView imgIV,int width)
    {
        try
        {
            int QR_WIDTH = width;
            int QR_HEIGHT = width;
            if(url == null || "".equals(url) || url.length() < 1)
            {
                return;
            }

            Hashtable hints = new Hashtable();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            // Margin 0 trims the border the encoder adds, so the drawn code can be smaller than
            // the requested width.
            bitMatrix = updateBit(bitMatrix,0);
            int bmH = bitMatrix.getHeight();
            int bmW = bitMatrix.getWidth();
            int[] pixels = new int[bmW * bmH];

            for (int y = 0; y < bmH; y++)
            {
                for (int x = 0; x < bmW; x++)
                {
                    if (bitMatrix.get(x, y))
                    {
                        pixels[y * bmW + x] = getColor(x, y, bmW + bmH);
                    }
                    else
                    {
                        pixels[y * bmW + x] = Color.WHITE;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(bmW, bmH, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, bmW, 0, 0, bmH, bmW);
            imgIV.setImageBitmap(bitmap);
        }
        catch (WriterException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new matrix holding the bounding box of the set bits plus margin empty cells per
     * side; rec is left, top, width, height. With margin 2 and a 25x25 box at (4,4), the result is
     * 29x29 and cell (2,2) copies source (4,4).
     */
    public static BitMatrix updateBit(BitMatrix matrix, int margin){
        int tempM = margin * 2;
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + tempM;
        int resHeight = rec[3] + tempM;
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for(int i= margin;i < resWidth - margin;i++){
            for(int j=margin;j < resHeight - margin;j++){
                if(matrix.get(i-margin + rec[0], j-margin + rec[1])){
                    resMatrix.set(i,j);
                }
            }
        }
        return resMatrix;
    }
}
