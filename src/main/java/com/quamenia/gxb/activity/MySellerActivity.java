/*
 * Shows a seller's orders in four tabs: all, not paid, trading and finished. Each tab is an
 * order-list fragment created with the argument isSeller=true. Radio buttons and a ViewPager stay
 * in step: checking a button moves the pager and slides an underline, and swiping a page checks
 * the matching button, which runs the same path. When ActivityManager reports one of four order
 * actions, onEvent broadcasts ACTION. The receiver registered in initView then reloads only the
 * fragment at currentIndex. onDestroy removes the event listener and unregisters the receiver that
 * initView set up.
 */
package com.quamenia.gxb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.gxb.fragment.AllOrderFragment;
import com.quamenia.gxb.fragment.FinishedFragment;
import com.quamenia.gxb.fragment.NotPayFragment;
import com.quamenia.gxb.fragment.TradingFragment;
import com.quamenia.gxb.intef.QuameniaEventListener;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

/**
 * 我卖出的
 */
public class MySellerActivity extends BaseActivity implements QuameniaEventListener, CompoundButton.OnCheckedChangeListener,
        ViewPager.OnPageChangeListener {
    /**
     * Index i is at once the tab button, the fragList entry and the pager position, for i from 0
     * to 3.
     */
    private RadioButton[] button = new RadioButton[4];
    private ImageView imageView;

    /**
     * 刷新订单列表的广播
     */
    public static final String ACTION = "my_seller_activity_action";

    /**
     * 标题
     */
    @ViewInject(R.id.navigation_title_bar)
    private TextView tv_title;

    /**
     * 提交按钮
     */
    @ViewInject(R.id.navigation_btn_right)
    private Button btn_submit;

    /**
     * 返回
     */
    @OnClick(R.id.navigation_btn_left)
    public void click(View view) {
        // The left navigation button only closes this screen.
        finish();
    }

    private ViewPager viewPager;
    /**
     * The order of adds in initView sets the page index of each fragment, and the receiver looks
     * pages up by that index.
     */
    private ArrayList<Fragment> fragList = new ArrayList<Fragment>();
    /**
     * One tab's width in pixels, a quarter of the screen. It is the underline's width and the step
     * of its animation.
     */
    private int width;

    // 创建Fragment对象
    private AllOrderFragment allFragment;
    private NotPayFragment notPayFragment;
    private TradingFragment tradingFragment;
    private FinishedFragment finishedFragment;
    // ViewPager页面切换监听接口

    /**
     * 页面状态改变
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 页面滑动
     *
     * @param position
     * @param positionOffset       ：[0,1)
     * @param positionOffsetPixels
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    /**
     * 当前页面选中
     */
    @Override
    public void onPageSelected(int position) {
        // Checking the button calls onCheckedChanged, which recolours the tab texts and slides the
        // underline to this position.
        button[position].setChecked(true);
    }

    /**
     * 适配器
     *
     */
    class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Hands back the instances built in initView instead of new ones, so the typed fields
            // in the activity point at the pages the pager shows.
            return fragList.get(position);
        }

        @Override
        public int getCount() {
            // Four once initView has filled the list.
            return fragList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }

        /** The page shown: support-v4 r7 does not tell a page that it became the one shown, and these pages load then. */
        private Fragment shown;

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // setPrimaryItem is called many times for the same page, so comparing by reference
            // sets the visible hint only when the primary page changes.
            if (object != shown) {
                shown = (Fragment) object;
                shown.setUserVisibleHint(true);
            }
            super.setPrimaryItem(container, position, object);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking one radio unchecks another, and both fire this method; only the isChecked call
        // acts, so each switch moves the pager once.
        switch (buttonView.getId()) {
            case R.id.all:
                if (isChecked) {
                    viewPager.setCurrentItem(0);
                    startAnimation(0);
                }
                break;
            case R.id.waiting:
                if (isChecked) {
                    viewPager.setCurrentItem(1);
                    startAnimation(1);
                }
                break;
            case R.id.ing:
                if (isChecked) {
                    viewPager.setCurrentItem(2);
                    startAnimation(2);
                }
                break;
            case R.id.finish:
                if (isChecked) {
                    viewPager.setCurrentItem(3);
                    startAnimation(3);
                }
                break;
            default:
                break;
        }
    }

    // 上一个页面的下标
    private int currentIndex;

    /**
     * Highlights tab to in orange, greys the others and slides the underline to tab to.
     */
    private void startAnimation(int to) {

        for (int i = 0; i < button.length; i++) {
            if (i != to) {
                button[i].setTextColor(Color.parseColor("#555555"));
            } else {
                button[i].setTextColor(Color.parseColor("#fcb522"));
            }
        }
        // 第一步：创建移动动画的对象
        TranslateAnimation translateAnimation;
        // When the target is not 0 and is at or right of the last tab, the slide starts one tab
        // left of the target; otherwise it starts at the last tab. With width 270: 0 to 2 animates
        // from 270 to 540, while 3 to 1 animates from 810 to 270.
        if (currentIndex <= to && to != 0) {
            translateAnimation = new TranslateAnimation(width * (to - 1), width
                    * to, 0, 0);
        } else {
            translateAnimation = new TranslateAnimation(width * currentIndex,
                    width * to, 0, 0);
        }
        // 第二步：设置参数
        translateAnimation.setFillAfter(true);// 设置图片停留在结束位置
        translateAnimation.setDuration(500);// 设置动画的时长
        // 第三步：执行动画
        imageView.startAnimation(translateAnimation);
        // The receiver reads this to decide which fragment to reload.
        currentIndex = to;
    }

    // 接收广播
    private ResultReceiver receiver;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_my_seller);
    }

    @Override
    protected void setAfterContentView() {

    }

    @Override
    protected void initView() {
        ViewUtils.inject(this);
        // 实例化要显示的Fragment
        allFragment = new AllOrderFragment();
        notPayFragment = new NotPayFragment();
        tradingFragment = new TradingFragment();
        finishedFragment = new FinishedFragment();
        Bundle bundler = new Bundle();
        bundler.putBoolean("isSeller", true);
        allFragment.setArguments(bundler);
        notPayFragment.setArguments(bundler);
        tradingFragment.setArguments(bundler);
        finishedFragment.setArguments(bundler);

        fragList.add(allFragment);
        fragList.add(notPayFragment);
        fragList.add(tradingFragment);
        fragList.add(finishedFragment);
        btn_submit.setVisibility(View.GONE);
        tv_title.setText("我卖出的");

        // For example, a 1080-pixel-wide screen gives 270 pixels per tab.
        width = getResources().getDisplayMetrics().widthPixels / 4;// 屏幕宽度的四分之一
        button[0] = (RadioButton) findViewById(R.id.all);
        button[1] = (RadioButton) findViewById(R.id.waiting);
        button[2] = (RadioButton) findViewById(R.id.ing);
        button[3] = (RadioButton) findViewById(R.id.finish);
        button[0].setOnCheckedChangeListener(this);
        button[1].setOnCheckedChangeListener(this);
        button[2].setOnCheckedChangeListener(this);
        button[3].setOnCheckedChangeListener(this);

        imageView = (ImageView) findViewById(R.id.line);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // 下划线组件的属性对象
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = width;// 修改width
        imageView.setLayoutParams(params);

        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        // 这个页卡缓冲区是左右各4个页卡
        viewPager.setOffscreenPageLimit(4);
        viewPager.setOnPageChangeListener(this);// 设置页卡改变监听事件

        receiver = new ResultReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION);
        // Paired with unregisterReceiver in onDestroy; the receiver refreshes whichever tab is on
        // screen.
        registerReceiver(receiver, intentFilter);
        // Runs after the listeners and pager are set, so checking it goes through onCheckedChanged
        // to page 0. The underline animates from 0 to 0 and the first tab is highlighted.
        button[0].setChecked(true);
        // 监听
        ActivityManager.getInstance().addQuameniaEventListener(this);
    }

    @Override
    protected void dataInit() {

    }

    @Override
    protected void registerListener() {
    }

    @Override
    protected void onDestroy() {
        // 注销
        ActivityManager.getInstance().removeQuameniaEventListener(this);
        // Must match the registerReceiver in initView, which runs only when the screen is set up.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onEvent(Intent Data, String action) {
        LogUtils.logV("MySellerActivity.." + action);
        // All four actions send the same refresh broadcast, and any other action is ignored.
        if (action.equals("updateFee")) {
            Intent intent = new Intent(MySellerActivity.ACTION);
            sendBroadcast(intent);
        } else if (action.equals("confirmSend")) {
            Intent intent = new Intent(MySellerActivity.ACTION);
            sendBroadcast(intent);
        } else if (action.equals("paymentFee")) {
            Intent intent = new Intent(MySellerActivity.ACTION);
            sendBroadcast(intent);
        } else if (action.equals("confirmOrder")) {
            Intent intent = new Intent(MySellerActivity.ACTION);
            sendBroadcast(intent);
        }
    }

    class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only the page the user is on. The instanceof chain maps that page to its
            // typed field to call loadOrders(true).
            Fragment frag = fragList.get(currentIndex);
            if (frag instanceof AllOrderFragment) {
                allFragment.loadOrders(true);
            } else if (frag instanceof NotPayFragment) {
                notPayFragment.loadOrders(true);
            } else if (frag instanceof TradingFragment) {
                tradingFragment.loadOrders(true);
            } else if (frag instanceof FinishedFragment) {
                finishedFragment.loadOrders(true);
            }
        }
    }
}
