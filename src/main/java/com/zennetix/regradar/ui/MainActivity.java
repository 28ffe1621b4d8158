/*
 * Hosts the app's three main pages in a ViewPager and keeps a bottom tab bar in step with them.
 * Tapping a tab moves the pager, and any page change, by tap or swipe, highlights the matching tab
 * through selectTab. It also creates the single FragmentController that BaseFragment subclasses
 * fetch and exposes the live instance through a static accessor. Pause and resume are reported to
 * an analytics agent. On back, it either pops the fragment stack or needs two presses within two
 * seconds to close.
 */
package com.zennetix.regradar.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.FragmentController;
import com.zennetix.regradar.ui.account.AccountCenterFragment;
import com.zennetix.regradar.ui.adapter.MainPagerAdapter;
import com.zennetix.regradar.ui.monitor.MonitorFragment;
import com.zennetix.regradar.ui.registration.RegistrationFragment;
import com.umeng.analytics.MobclickAgent;

//主程序的页面,有三个按钮。
//对应：挂号、监控、账户
public class MainActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    //这些是上面的按钮的标记
    public static final int TAB_REGISTRATION = 1;
    /**
     * Tab constants are one more than pager positions: TAB_MONITOR (2) is page 1.
     */
    public static final int TAB_MONITOR = 2;
    public static final int TAB_ACCOUNT = 3;

    /**
     * Set only after onCreate completes without an exception, and cleared only by the same
     * instance in onDestroy.
     */
    private static MainActivity instance;

    private ViewPager vp_mainViewPager;
    private ImageView iv_registration, iv_monitor, iv_account;
    private TextView tv_registration, tv_monitor, tv_account;
    /**
     * Starts at -1 so the first selectTab call always paints the tabs.
     */
    private int currentTab = -1;
    private RegistrationFragment registrationFragment;
    private MonitorFragment monitorFragment;
    private AccountCenterFragment accountCenterFragment;
    private MainPagerAdapter mainPagerAdapter;
    /**
     * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
     * press always show it.
     */
    private long exitTime = 0;
    /**
     * Created once in onCreate and shared with fragments through getFragmentController.
     */
    private FragmentController fragmentController;

    //取出fragmentController
    public FragmentController getFragmentController() {
        return fragmentController;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup is only printed; the activity stays open with whatever fields
        // were already set, and instance remains null.
        try {
            setContentView(R.layout.activity_main);
            vp_mainViewPager = (ViewPager) findViewById(R.id.vp_mainViewPager);


            //未选中：
            //btn_main_tab_account
            //btn_main_tab_report
            //btn_main_tab_take_photo

            //点击后选中：btn_main_tab_take_photo_pressed
            //btn_main_tab_account_pressed
            //btn_main_tab_report_pressed


            iv_registration = (ImageView) findViewById(R.id.iv_registration);
            tv_registration = (TextView) findViewById(R.id.tv_registration);
            iv_monitor = (ImageView) findViewById(R.id.iv_monitor);
            tv_monitor = (TextView) findViewById(R.id.tv_monitor);
            iv_account = (ImageView) findViewById(R.id.iv_account);
            tv_account = (TextView) findViewById(R.id.tv_account);

            // The tab containers receive clicks; the icon and label views inside them are only
            // restyled.
            findViewById(R.id.tab_registration).setOnClickListener(this);
            findViewById(R.id.tab_monitor).setOnClickListener(this);
            findViewById(R.id.tab_account).setOnClickListener(this);

            //fragmentController只在这里创建，其他地方通过getFragmentController()使用
            fragmentController = new FragmentController(MainActivity.this);


            //装各个fragment页面的容器
            accountCenterFragment = new AccountCenterFragment();
            monitorFragment = new MonitorFragment();
            registrationFragment = new RegistrationFragment();

            //装容器的容器
            mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), new Fragment[]{registrationFragment, monitorFragment, accountCenterFragment});
            // Adapter page order fixes the mapping used by selectPage, onClick and onPageSelected:
            // registration at 0, monitor at 1, account at 2.
            vp_mainViewPager.setAdapter(mainPagerAdapter);
            // Every page change, whether by swipe or setCurrentItem, goes through onPageSelected
            // and so updates the tab bar.
            vp_mainViewPager.setOnPageChangeListener(this);
            // The pager already shows page 0, so no page change is reported, and the first tab is
            // highlighted by the explicit selectTab call that follows.
            vp_mainViewPager.setCurrentItem(0);

            //selectTab就是设置当前的现实的f所对应的bar的效果的
            selectTab(TAB_REGISTRATION);

            instance = this;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // The check stops an older activity's onDestroy, which can run after a newer one was
        // created, from clearing the newer reference.
        if (instance == this) {
            instance = null;
        }
    }

    protected void onPause() {
        super.onPause();
        // Pause and resume are reported to the analytics agent in matching pairs.
        MobclickAgent.onPause(this);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tab_registration) {
            // Clicks set both the page and the tab. The page change also triggers onPageSelected,
            // and the guard at the top of selectTab makes the repeated call a no-op, whichever
            // order the two run in.
            vp_mainViewPager.setCurrentItem(0);
            selectTab(TAB_REGISTRATION);
        } else if (id == R.id.tab_monitor) {
            selectTab(TAB_MONITOR);
            vp_mainViewPager.setCurrentItem(1);
        } else if (id == R.id.tab_account) {
            selectTab(TAB_ACCOUNT);
            vp_mainViewPager.setCurrentItem(2);
        }
    }

    /**
     * Returns null before a successful onCreate and after onDestroy, so callers must check.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Takes a TAB_ constant, not a page index: selectPage(3) shows page 2, and other values are
     * ignored. Tab styling follows through onPageSelected.
     */
    public void selectPage(int index) {
        if (index == TAB_REGISTRATION) {
            vp_mainViewPager.setCurrentItem(0);
        } else if (index == TAB_MONITOR) {
            vp_mainViewPager.setCurrentItem(1);
        } else if (index == TAB_ACCOUNT) {
            vp_mainViewPager.setCurrentItem(2);
        }

    }


    //点击bar按钮会执行
    //与viewPagerselect有关，里面用到了res。
    public void selectTab(int index) {
        //分别代表这index对应的三个bar项
        //TAB_REGISTRATION = 1;
        //TAB_MONITOR = 2;
        //TAB_ACCOUNT = 3;

        if (index == currentTab) {
            // Re-selecting the current tab repaints nothing; this happens when a tap and the
            // resulting page change both call here.
            return;
        }


        // Each branch highlights one tab with its pressed icon and the action bar colour, and
        // resets the other two to normal icons and gray.
        Resources res = getResources();
        if (index == TAB_REGISTRATION) {
            if (currentTab == index) {
                return;
            }
            iv_registration.setImageResource(R.drawable.btn_main_tab_take_photo_pressed);
            tv_registration.setTextColor(res.getColor(R.color.actionbar_background));

            iv_monitor.setImageResource(R.drawable.btn_main_tab_report);
            tv_monitor.setTextColor(res.getColor(R.color.gray));


                iv_account.setImageResource(R.drawable.btn_main_tab_account);
            tv_account.setTextColor(res.getColor(R.color.gray));

        }  else if (index == TAB_MONITOR) {
            if (currentTab == index) {
                return;
            }
            iv_registration.setImageResource(R.drawable.btn_main_tab_take_photo);   //未选中的显示灰色
            tv_registration.setTextColor(res.getColor(R.color.gray));

            iv_monitor.setImageResource(R.drawable.btn_main_tab_report_pressed);   //选中的显示高亮
            tv_monitor.setTextColor(res.getColor(R.color.actionbar_background));

                iv_account.setImageResource(R.drawable.btn_main_tab_account);
            tv_account.setTextColor(res.getColor(R.color.gray));
        } else if (index == TAB_ACCOUNT) {
            if (currentTab == index) {
                return;
            }
            iv_registration.setImageResource(R.drawable.btn_main_tab_take_photo);
            tv_registration.setTextColor(res.getColor(R.color.gray));

            iv_monitor.setImageResource(R.drawable.btn_main_tab_report);
            tv_monitor.setTextColor(res.getColor(R.color.gray));

                iv_account.setImageResource(R.drawable.btn_main_tab_account_pressed);
            tv_account.setTextColor(res.getColor(R.color.actionbar_background));
        }
        // An unrecognised index such as 0 repaints nothing but is still stored, so the next valid
        // index always repaints.
        currentTab = index;
    }

    //滑动的过程中会执行的方法
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * The platform calls this two-argument variant only for activities that persist across
     * reboots; the one-argument onSaveInstanceState is not overridden.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }

    //滑动后的
    @Override
    public void onPageSelected(int position) {
        // Positions outside 0 to 2 are ignored, since the adapter has three pages.
        if (position == 0) {
            selectTab(TAB_REGISTRATION);
        } else if (position == 1) {
            selectTab(TAB_MONITOR);
        } else if (position == 2) {
            selectTab(TAB_ACCOUNT);
        }
    }

    //滑动状态改变时执行的方法
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 主页面：(点击返回键)
     * 如果栈为空，两秒内按两遍则结束界面；否则退回上一页。
     */
    @Override
    public void onBackPressed() {
        // When the back-stack count reported through fm() is zero, back exits only after a second
        // press; otherwise super.onBackPressed handles it.
        if (fragmentController.fm().getBackStackEntryCount() == 0) {// fm() 当前栈为空
            // Example: a press at 10000 ms with exitTime 0 shows the toast and sets exitTime to
            // 10000. A press at 11500 ms (a gap of 1500) then finishes, while one at 12500 ms (a
            // gap of 2500) shows the toast again.
            if (System.currentTimeMillis() - exitTime > 2000) {

                Toast.makeText(getApplicationContext(), R.string.exitNote, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();

            } else {
                //如果按了两下就退出
                finish();
            }
        } else {
            //如果当前栈不为0,则退回上一页
            super.onBackPressed();
        }
    }



}
