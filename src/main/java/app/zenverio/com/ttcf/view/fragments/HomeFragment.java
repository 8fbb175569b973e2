/*
 * Runs the home screen: it inflates its view once and reuses it, then shows one of two headers.
 * Without a stored phone it shows a turning image banner; with one it shows a two-page pager of
 * growing asset figures. Below that sits a water-wave card for either the savings pot or the first
 * recommended product. onStart and pull-to-refresh both call loadData, whose asset callback fills
 * the panels, statistics and card and stores the product that the invest button later routes on.
 * onResume sizes the header and opens any pending notification target saved in TTDataModel, and
 * onPause stops the counters and banner turning.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.AssetsIncrease;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.controls.waterwave_progress.WaterWaveProgress;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;
import app.zenverio.com.ttcf.model.Product;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import com.bigkoo.convenientbanner.CBPageAdapter;
import com.bigkoo.convenientbanner.CBViewHolderCreator;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 类描述: 首页界面
 */
public class HomeFragment extends TTFragment{

    /**
     * Image carousel for users with no stored phone; its visibility is swapped with viewPager both
     * in onCreateView and in getBanner.
     */
    ConvenientBanner banner;
    private Button button;
    /**
     * Pull-to-refresh container; every getAssets callback clears its spinner, and onTouchListener
     * disables it while a finger moves across the header.
     */
    private ScrollSwipeRefreshLayout refreshLayout;
    /**
     * Product card; getAssets fills its productName, productSyl, extraSyl, days and progress.
     */
    WaterWaveProgress waveView;
    TextView tzzeView,yhzsView,yhsyView;
    TextView minInvView;
    /**
     * First pager page, counting up from the invested amount plus current profit given to
     * setValues.
     */
    AssetsIncrease increase1;
    /**
     * Second pager page, relabelled in onCreateView to show the savings pot amount and yesterday's
     * profit.
     */
    AssetsIncrease increase2;
    ViewPager viewPager;
    /**
     * Stays null until a recommended product arrives, so the invest button can tell that nothing
     * is for sale.
     */
    Product product = null;
    ImageView imgCornerIcon;
    View rootView;
    boolean isViewpagerScroll = true;
    private ScrollView scrollView;

    public HomeFragment(){
        this.mTitle = "示例理财";
    }

    /**
     * Looks up views inside rootView, so it must run after inflation; a pull starts the same
     * loadData path that onStart uses.
     */
    private void initSwipRefresh() {

        refreshLayout = (ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollview) ;
        refreshLayout.setViewGroup(scrollView);
        refreshLayout.setColorSchemeResources(R.color.ttorange);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView survives view recreation, so the views and listeners below are built only on
        // the first call; later calls reuse them and only detach them from an old parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, null);
            initSwipRefresh();

            button = (Button) rootView.findViewById(R.id.invest);
            button.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    HomeActivity h = (HomeActivity) getActivity();
                    // userType 1 leads to a purchase screen; any other value opens LoginActivity
                    // instead.
                    if (TTDataModel.userType() == 1) {

                        //零钱宝
                        if ("1".equals(TTDataModel.assets.savingPot)){
                            h.pushFragment(new DepoistFragment());
                            return;
                        }
                        // product stays null until getAssets has seen a non-empty recProducts
                        // list.
                        if (product == null) {
                            Toast.makeText(getActivity(), "暂无可售产品", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if ("noreserve".equals(product.type) || "reserved".equals(product.type)) {
                            ProductsDetailFragment invest = new ProductsDetailFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("PRODUCT", product);
                            invest.setArguments(bundle);
                            h.pushFragment(invest);
                        }
                        else if (product != null && product.amt < product.total) {
                            InvestFragment invest = new InvestFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("PRODUCT", product);
                            invest.setArguments(bundle);
                            h.pushFragment(invest);
                        }
                        else {
                            ProductsDetailFragment invest = new ProductsDetailFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("PRODUCT", product);
                            invest.setArguments(bundle);
                            h.pushFragment(invest);
                        }
                    }
                    else {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivityForResult(intent, -1);
                    }
                }
            });

            waveView = (WaterWaveProgress) rootView.findViewById(R.id.waterWaveProgress);
            // The wave animation is started once, when the view is first inflated.
            waveView.animateWave();
            waveView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    HomeActivity h = (HomeActivity) getActivity();
                    //零钱宝
                    if ("1".equals(TTDataModel.assets.savingPot)){
                        h.pushFragment(new WalletFragment());
                    } else {
                        ProductsDetailFragment invest = new ProductsDetailFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("PRODUCT", product);
                        invest.setArguments(bundle);
                        h.pushFragment(invest);
                    }

                }
            });

            tzzeView = (TextView) rootView.findViewById(R.id.pttzze);
            yhzsView = (TextView) rootView.findViewById(R.id.ptyhzs);
            yhsyView = (TextView) rootView.findViewById(R.id.ptyhsy);

            // The local shadows the field; it is copied into the field so the adapter and the
            // arrow listeners below see the same pager.
            ViewPager viewPager = (ViewPager) (rootView.findViewById(R.id.viewpager));
            this.viewPager = viewPager;
            //设置banner
            banner = (ConvenientBanner) rootView.findViewById(R.id.convenientBanner);

            //通过banner显示不同的界面 用户登录后隐藏公告栏目 显示增值信息
            String phone = TTDataModel.getValue("phone");
            // A non-empty stored phone selects the pager of asset panels, otherwise the banner;
            // getBanner repeats this choice on every load, so a later change is picked up.
            if (phone != null && phone.length() > 0) {
                banner.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
            }
            else {
                banner.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
            }

            //设置指示器图标
            banner.setPageIndicator(new int[]{R.drawable.tab_indicator_light, R.drawable.tab_indicator_normal});

            increase1 = (AssetsIncrease)(rootView.findViewById(R.id.page_one));
            increase2 = (AssetsIncrease)(rootView.findViewById(R.id.page_two));

            // Both panels share one right-side handler that opens the same web page.
            increase1.addRightClickListner(bzzOnClicked);
            increase2.addRightClickListner(bzzOnClicked);

            // Only page two is relabelled here; page one keeps the texts from its layout.
            increase2.leftHeader.setText("零钱宝总额(元)");
            increase2.secondTitle.setText("昨日收益(元)");
            increase2.imageArrow.setImageResource(R.drawable.nav_back);

            minInvView = (TextView) rootView.findViewById(R.id.min_invest);
            imgCornerIcon = (ImageView) rootView.findViewById(R.id.icon_corner);

            // Tapping page one opens the asset list with typeFromWhere set to 1.
            increase1.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    HomeActivity h = (HomeActivity) getActivity();
                    AssetListFragment alf = new AssetListFragment();
                    alf.typeFromWhere = 1;
                    alf.setTitle("我的资产");
                    h.pushFragment(alf);
                }
            });

            increase2.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    HomeActivity h = (HomeActivity) getActivity();
                    h.pushFragment(new WalletFragment());
                }
            });

            // The adapter serves the two panels already present in the layout instead of inflating
            // new pages.
            MyViewPagerAdapter adapter= new MyViewPagerAdapter();
            viewPager.setAdapter(adapter);

            // Each panel's arrow flips the pager to the other page.
            increase1.imageArrow.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    viewPager.setCurrentItem(1);
                }
            });

            increase2.imageArrow.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    viewPager.setCurrentItem(0);
                }
            });


            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (!isViewpagerScroll) {
                    }
                }

                @Override
                public void onPageSelected(int position) {
                   // Only the visible panel keeps counting: selecting page 0 stops page two and
                   // starts page one, and any other position does the reverse.
                   if (position == 0){
                       increase2.stopIncrease();
                       increase1.startIncrease();
                   } else {
                       increase1.stopIncrease();
                       increase2.startIncrease();
                   }

                    isViewpagerScroll = false;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        isViewpagerScroll = true;
                    }
                    else {
                        isViewpagerScroll = true;
                    }
                }
            });
        }

        //已有父布局时先移除 避免重复添加报错
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    protected void onRightButtonClicked() {
        super.onRightButtonClicked();
    }

    @Override
    public void onResume() {
        super.onResume();

        HomeActivity h = (HomeActivity) getActivity();
        setupRightButton();

        //计算状态栏高度
        int statusHeight = TTTools.getStatusHeight(getActivity());
        if (statusHeight > 0){
            statusHeight = WidgetUtil.Px2Dp(getActivity(), statusHeight);
        }else {
            statusHeight = 25;
        }
        // Height of the screen area, in dp, that the header proportions are taken from.
        int height = WidgetUtil.Px2Dp(getActivity(), TTTools.getAreaOne(getActivity()).mHeight);
        // Before KitKat the header takes 30% of the area height, e.g. 600 dp gives 180 dp,
        // converted back to pixels.
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(getActivity(),height*3/10));
        // From KitKat on the header extends under the status bar: 600 dp with a 25 dp status bar
        // gives 192 + 25 = 217 dp, and the panels get top padding of 25*2 + 24 = 74, passed to
        // setPadding as is.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(getActivity(),(int)(3.2*height/10)+statusHeight));
            increase1.setPadding(0, (int) (statusHeight *2+ height * 0.04), 0,0);
            increase2.setPadding(0, (int)(statusHeight *2+ height * 0.04),0,0);
        }

        // Both headers get the same params, so switching their visibility does not change the
        // header height.
        viewPager.setLayoutParams(layoutParams);
        banner.setLayoutParams(layoutParams);
        h.showTitleBar(View.GONE);

        // Touch listeners are set again on every resume.
        banner.setOnTouchListener(onTouchListener);
        viewPager.setOnTouchListener(onTouchListener);

        // Runs on every resume, but a stored notification is acted on only once, because
        // handleNotification overwrites it.
        handleNotification();
    }

    /**
     * While a finger moves over the banner or pager, pull-to-refresh is disabled so the swipe is
     * not taken as a pull; up or cancel enables it again, and returning false leaves the event to
     * the view itself.
     */
    View.OnTouchListener onTouchListener=new View.OnTouchListener(){

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    refreshLayout.setEnabled(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    refreshLayout.setEnabled(false);
                    break;
            }
            return false;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        HomeActivity h = (HomeActivity) getActivity();
        h.showTitleBar(View.GONE);
        // Counters and banner turning stay stopped until loadData runs again from onStart or a
        // refresh.
        increase1.stopIncrease();
        increase2.stopIncrease();
        banner.stopTurning();
    }


    private void handleNotification() {

        // The pending type is replaced with none at once, before any branch runs, so each
        // notification is handled a single time; none matches no branch.
        String type = TTDataModel.getValue("type");
        TTDataModel.saveValue("type", "none");

        HomeActivity h = (HomeActivity) getActivity();
        if (!TextUtils.isEmpty(type)) {
            // A message notification opens its stored url, and the url is cleared the moment it is
            // read.
            if (type.compareTo("message") == 0) {
                String url = TTDataModel.getValue("url");
                TTDataModel.saveValue("url", "");
                if (!TextUtils.isEmpty(url)) {
                    WebViewFragment web = new WebViewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("WEB_URL", url);
                    web.setArguments(bundle);
                    web.setTitle("系统消息");
                    h.pushFragment(web);
                }
            }
            else if (type.compareTo("presale") == 0) {
                // A presale notification passes a Product that has only its id set; an id that
                // fails to parse is dropped without any message.
                String idPro = TTDataModel.getValue("productID");
                TTDataModel.saveValue("productID", "");
                if (!TextUtils.isEmpty(idPro)) {
                    ProductsDetailFragment invest = new ProductsDetailFragment();
                    Product p = new Product();
                    try {
                        p.id = Integer.parseInt(idPro);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("PRODUCT", p);
                        invest.setArguments(bundle);
                        h.pushFragment(invest);
                    }
                    catch (Exception e) {
                    }
                }
            }
            else if (type.compareTo("invite") == 0) {
                // An invite notification always opens the same fixed page.
                WebViewFragment web = new WebViewFragment();
                web.setTitle("我的示例");
                String url = "https://app.company.example/eb/start/jf";
                Bundle bundle = new Bundle();
                bundle.putString("WEB_URL", url);
                web.setArguments(bundle);
                h.pushFragment(web);
            }
        }
    }

    /**
     * 获取广告栏数据
     * **/
    private void getBanner() {

        // Same phone check as onCreateView, so the chosen header follows the current stored value.
        String phone = TTDataModel.getValue("phone");
        if (phone != null && phone.length() > 0) {
            banner.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
        }
        else {
            viewPager.setVisibility(View.GONE);
            banner.setVisibility(View.VISIBLE);
            //开始自动翻页
            banner.startTurning(5000);

            ArrayList<TTDataModel.Banner> banners = TTDataModel.user.banners;

            List<String> networkImages = new ArrayList<String>();
            if (banners.size() > 0){
                networkImages.clear();
                for (int i =0 ; i<banners.size(); i++){
                    networkImages.add(banners.get(i).image);
                }

                banner.setPages(
                        new CBViewHolderCreator<NetworkImageHolderView>() {
                            @Override
                            public NetworkImageHolderView createHolder() {
                                return new NetworkImageHolderView();

                            }
                        }, networkImages);
            }
            else {
                networkImages.clear();
                networkImages.add("drawable://" + R.drawable.ic_banner_default);

                banner.setPages(
                        new CBViewHolderCreator<NetworkImageHolderView>() {
                            @Override
                            public NetworkImageHolderView createHolder() {
                                return new NetworkImageHolderView();
                            }
                        }, networkImages);
            }
        }
    }

    /**
     * Page view for the banner: createView shows a stretched placeholder, then UpdateUI switches
     * to centre crop and loads the page address through ImageLoader.
     */
    class NetworkImageHolderView implements CBPageAdapter.Holder<String>{
        private ImageView imageView;
        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(R.drawable.ic_default_adimage);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, String data) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(data, imageView);

            // The click looks up the banner by page position in the current user.banners list and
            // opens its url only when that url is non-empty.
            imageView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View view) {

                    ArrayList<TTDataModel.Banner> banners = TTDataModel.user.banners;
                    if (banners != null && banners.size() >= 1){
                        TTDataModel.Banner b = banners.get(position);
                        if (b != null && !TextUtils.isEmpty(b.url)) {
                            HomeActivity h = (HomeActivity) getActivity();
                            WebViewFragment w = new WebViewFragment();
                            w.setTitle("最新动态");
                            String url = b.url;

                            if (!TextUtils.isEmpty(b.url)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("WEB_URL", url);
                                w.setArguments(bundle);
                                h.pushFragment(w);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads the data, so coming back to the screen refreshes the figures.
        loadData();
    }

    protected void loadData() {
        //获取广告栏及总资产总收益
        getAssets();
        getBanner();
    }

    /**
     * 获取资产数据并刷新界面
     */
    protected void getAssets() {
        // Every callback below stops the refresh spinner and calls onRightButtonFinished, so a
        // failed request does not leave the spinner running.
        TTDataModel.getAsset(true, new TTDataModel.TTRequestListener() {

            @Override
            public void onRecv(JSONObject json) {

                refreshLayout.setRefreshing(false);

                onRightButtonFinished();

                TTDataModel.Assets assets = TTDataModel.assets;
                // Amounts are multiplied by 1000 before setValues, e.g. pInvestAm 12345 plus
                // pCurProfit 55 gives 12400000.
                increase1.setValues((assets.pInvestAm+assets.pCurProfit)* 1000L, assets.eptProfit * 1000L);
                String s1 = TTStringTools.cent2Yuan2(assets.pReProfit);
                increase1.secondText.setText(s1);

                // The savings pot fields are strings; when one fails to parse, page two keeps its
                // earlier values but its counter is still started below.
                try {
                    increase2.setValues(assets.amount * 1000L, Long.parseLong(assets.wEptProfit)* 1000L);
                    s1 = TTStringTools.cent2Yuan2(Long.parseLong(assets.wPreProfit));
                    increase2.secondText.setText(s1);
                } catch (Exception e){
                    e.printStackTrace();
                }


                // Both counters start here; the next onPageSelected stops whichever page is
                // hidden.
                increase2.startIncrease();
                increase1.startIncrease();

                //设置相关信息
                tzzeView.setText(TTStringTools.cent2Separa(assets.investAmount).replace(".00",""));
                yhzsView.setText(assets.userCount + "人");
                yhsyView.setText(TTStringTools.cent2Separa(assets.profitAmount));

                //零钱宝赋值
                String s;
                //如果是零钱宝就显示零钱宝
                if ("1".equals(assets.savingPot)){
                    button.setText("立即充值");
                    waveView.setProgress(0);
                    waveView.productName = "零钱宝";
                    s = "4.5%";
                    try{
                        s = TTDataModel.assets.nhProfit.substring(0, 4) + "%";
                    }catch (Exception e){

                    }

                    waveView.extraSyl = 0;
                    waveView.productSyl = s;
                    waveView.days = "随存随取";
                    //设置部分文字颜色
                    String qt = "起投金额2元";
                    // The colour span runs from index 4 to length - 1, so after the four-character
                    // prefix only the amount before the final character is red.
                    minInvView.setText(TTStringTools.setStringColor(new SpannableString(qt), Color.RED, 4, qt.length() - 1));

                    imgCornerIcon.setImageResource(R.drawable.tilt_recommend);
                }
                else if (assets.recProducts.size() > 0){
                    button.setText("立即投资");
                    // The first recommended product is kept in the field that the invest button
                    // reads.
                    product = assets.recProducts.get(0);
                    waveView.productName = product.name;

                    // The rate is shown with one decimal, e.g. syl 0.085 gives "8.5%".
                    s = String.format("%.1f%%", product.syl * 100);
                    if (product.plge > 0) {
                        waveView.extraSyl = product.plge;
                    }
                    else{
                        waveView.extraSyl = 0;
                    }
                    waveView.productSyl = s;

                    // A positive days value gives a fixed term such as 90 days; zero or less shows
                    // the demand label.
                    if (product.days > 0) {
                        s = "定期" + product.days + "天";
                        waveView.days = s;
                    }
                    else {
                        waveView.days = "活期";
                    }
                    // Integer percentage of amt over total, e.g. amt 750 of total 1000 gives 75.
                    int perIncrease = (int) (100L * product.amt / product.total);
                    waveView.setProgress(perIncrease);

                    // The minimum amount is divided by 100, e.g. min 10000 shows 100.
                    s = "起投金额" + product.min /100 + "元";
                    minInvView.setText(TTStringTools.setStringColor(new SpannableString(s), Color.parseColor("#FF5A3C"), 4, s.length() - 1));

                    // The corner badge marks newhand products; every other type gets the recommend
                    // badge.
                    if ("newhand".equals(product.type)){
                        imgCornerIcon.setImageResource(R.drawable.tilt_new);
                    }
                    else {
                        imgCornerIcon.setImageResource(R.drawable.tilt_recommend);
                    }
                }

            }

            @Override
            public void onError(String msg) {
                refreshLayout.setRefreshing(false);
                onRightButtonFinished();
                // The server message is shown through the application context.
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

            @Override
            public void onNetworkErr() {
                // A network failure stops the spinner without showing any message.
                refreshLayout.setRefreshing(false);
                onRightButtonFinished();
            }
        });
    }

    /**
     * Sends a sale reminder request for productId; on success the first recommended product, which
     * is the object held in product, is marked reserved so the next invest tap takes the detail
     * branch.
     */
    protected void loadReserve(int productId) {

        final String uri = "/products/salereminder";

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("productid", ""+productId);

        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {

            @Override
            public void onRecv(JSONObject json) {
                Toast.makeText(TTApplication.getAppContext(), "预约成功", Toast.LENGTH_SHORT).show();
                try {
                    // An empty recommended list throws here, and the exception is caught and
                    // printed.
                    TTDataModel.assets.recProducts.get(0).type = "reserved";
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                TTTools.showToast(TTApplication.getAppContext(), error);
            }

            // Network failures are ignored, so no toast appears.
            @Override
            public void onNetworkErr() {
            }
        });
    }

    /**
     * Shared by both panels' right-side click; opens a fixed web page under a fixed title.
     */
    private NoDoubleClickListener bzzOnClicked
            = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            HomeActivity h = (HomeActivity) getActivity();
            WebViewFragment web = new WebViewFragment();
            web.setTitle("安全保障");
            String url = "https://app.company.example/category/cg/aqbz";
            Bundle bundle = new Bundle();
            bundle.putString("WEB_URL", url);
            web.setArguments(bundle);
            h.pushFragment(web);
        }
    };

    /**
     * Pages are the two panels already inside rootView: instantiateItem returns them without
     * adding them to the container, destroyItem leaves them in place, and isViewFromObject
     * compares identity.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // getCount is 2, so only positions 0 and 1 reach this switch.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.page_one;
                    break;
                case 1:
                    resId = R.id.page_two;
                    break;
            }
            return rootView.findViewById(resId);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
