/*
 * Launch activity that shows a start screen, asks for runtime permissions, then sends the user to
 * the main screen or to a login dialog. onCreate loads login state through goOn. goOn either
 * builds a swipeable guide pager with dot indicators and a start button, or fades in the start
 * layout; both paths end in checkPermission. PermissionsUtils reports back through
 * permissionsResult, which onRequestPermissionsResult relays, and each outcome calls redirectTo,
 * which finishes this activity. The pager's adapter, its page listener and the dot array share the
 * pageViewLists and imageViews fields that goOn builds.
 */
package com.almelia.yidudao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.ui.Main;
import com.almelia.yidudao.utils.PermissionsUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 启动引导页
 */
public class AppStart extends Activity {
    /**
     * Log tag for the ever_flag trace in goOn.
     */
    private static String TAG = "AppStart";
    private Button begin_btn;
    private ViewPager viewPager;
    private ViewGroup dotGroup;
    /**
     * Guide page views built once in goOn; the adapter adds and removes these same instances and
     * uses them as page keys.
     */
    private ArrayList<View> pageViewLists;
    /**
     * One dot indicator per guide page, indexed like pageViewLists; onPageSelected switches which
     * one shows the focused drawable.
     */
    private ImageView[] imageViews;
    /**
     * Set in onCreate before goOn, which reads login state, network state and stored properties
     * through it.
     */
    private AppContext appContext;
    //Touch点的坐标X值
    private float touchX = 0f;
    //Touch点的坐标Y值
    private float touchY = 0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the launcher icon starts this activity while its task already holds other
        // activities, for example after the app was sent to the background and the icon tapped
        // again, it finishes at once so a second start screen does not stack over the running app.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            // super.onCreate still has to run before returning, because Android requires every
            // onCreate override to call it.
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);

        appContext = (AppContext) getApplication();
        goOn();
    }

    /**
     * Requests the five listed permissions; the answer arrives in permissionsResult, which
     * redirects in either case, so navigation does not depend on which permissions were granted.
     */
    private void checkPermission() {
        String[] permissionArgs = new String[]{
                "android.permission.READ_PHONE_STATE",
                "android.permission.CALL_PHONE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.CAMERA"
        };
        PermissionsUtils.getInstance().chekPermissions(this, permissionArgs, permissionsResult);
    }

    /**
     * Loads login info so redirectTo can read it later and shows a toast when offline without
     * stopping there. It then picks the start screen, and either the fade timer or the start
     * button leads on to checkPermission.
     */
    private void goOn() {
        //初始化登录信息
        appContext.initLoginInfo();
        if (!appContext.isNetworkConnected()) {
            UIHelper.ToastMessage(this, R.string.network_not_connected);
        }
        // An unset property or any text other than "true" parses to false, because
        // Boolean.parseBoolean returns true only for the text true, ignoring case.
        boolean ever_flag = Boolean.parseBoolean(appContext.getProperty("ever_flag"));
        Log.i(TAG, "ever_flag = " + ever_flag);

        // With ever_flag set to true here, execution goes to the fade-in branch below.
        ever_flag = true;
        if (!ever_flag) {
            appContext.setProperty("ever_flag", "true");
        }

        if (!ever_flag) {

            // Guide path: inflates the start layout, builds four full-screen image pages and keeps
            // the start button hidden until the last page is selected.
            View view = View.inflate(AppStart.this, R.layout.start, null);
            setContentView(view);

            getLayoutInflater();
            pageViewLists = new ArrayList<View>();
            pageViewLists.add(getPageView(R.drawable.guide1));
            pageViewLists.add(getPageView(R.drawable.guide2));
            pageViewLists.add(getPageView(R.drawable.guide3));
            pageViewLists.add(getPageView(R.drawable.guide4));
            begin_btn = (Button) findViewById(R.id.begin_start_btn);
            begin_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPermission();
                }
            });
            begin_btn.setVisibility(View.INVISIBLE);
            viewPager = (ViewPager) findViewById(R.id.guidePages);
            viewPager.setAdapter(new WelcomePageAdapter());
            dotGroup = (ViewGroup) view.findViewById(R.id.viewGroup);
            imageViews = new ImageView[pageViewLists.size()];
            // Creates one dot per page with 20 px side margins; dot 0 starts focused to match the
            // pager's initial page 0.
            for (int i = 0; i < pageViewLists.size(); i++) {
                ImageView imageView = new ImageView(AppStart.this);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.setMargins(20, 0, 20, 0);
                imageView.setLayoutParams(param);
                imageViews[i] = imageView;
                if (i == 0) {
                    imageViews[i].setBackgroundResource(R.drawable.page_start_indicator_focused);
                } else {
                    imageViews[i].setBackgroundResource(R.drawable.page_start_indicator);
                }
                dotGroup.addView(imageViews[i]);
            }
            viewPager.setOnPageChangeListener(new GuidePageChangeListener());
            viewPager.setVisibility(View.VISIBLE);
        } else {
            // Splash path: the start button is hidden and the whole layout fades from 30% to full
            // opacity over 3000 ms; the permission request starts only when the fade ends.
            View view = View.inflate(AppStart.this, R.layout.start, null);
            view.findViewById(R.id.begin_start_btn).setVisibility(View.INVISIBLE);
            setContentView(view);

            AlphaAnimation aa = new AlphaAnimation(0.3f,1.0f);
            aa.setDuration(3000);
            view.startAnimation(aa);
            // The listener is attached after startAnimation, but the animation runs on later
            // frames, so onAnimationEnd is still delivered.
            aa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    checkPermission();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Both callbacks redirect, so a denied permission still moves the user on.
     */
    PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void passPermissons() {
            redirectTo();
        }

        @Override
        public void forbitPermissons() {
            redirectTo();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to PermissionsUtils so it can report to permissionsResult
        // after the request dialog closes.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 跳转到主界面或登录界面
     */
    private void redirectTo() {
        //判断当前是否有用户登录
        final User user=appContext.getLoginInfo();
        // Main opens only when the login flag is set and the stored user has a non-empty uid; any
        // other state shows the login dialog.
        if (appContext.isLogin() && user!=null &&!StringUtils.isEmpty(user.getUid())){
            Intent intent = new Intent(this, Main.class);
            startActivity(intent);
        } else {
            UIHelper.showLoginDialog(this);
        }
        // Finishing removes the start screen from the back stack, so Back from the next screen
        // does not return to it.
        finish();
    }

    /**
     * 获得引导页
     */
    public View getPageView(int resId) {
        // Each page is a LinearLayout holding one image that FIT_XY stretches to fill the whole
        // page, ignoring aspect ratio.
        LinearLayout imageLinerLayout = new LinearLayout(this);
        LinearLayout.LayoutParams imageLinerLayoutParames = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
        ImageView iv = new ImageView(this);
        iv.setImageResource(resId);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        imageLinerLayout.addView(iv, imageLinerLayoutParames);
        return imageLinerLayout;
    }

    //引导页切换
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Marks the selected dot focused and resets every other dot. For example, with four
            // pages, selecting index 3 focuses dot 3, clears dots 0 to 2 and shows the start
            // button, because 3 equals length minus 1.
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[arg0].setBackgroundResource(R.drawable.page_start_indicator_focused);
                if (arg0 != i) {//不是当前选中的page，其小圆点设置为未选中的状态
                    imageViews[i].setBackgroundResource(R.drawable.page_start_indicator);
                }
            }
            if (arg0 == imageViews.length - 1) {
                begin_btn.setVisibility(View.VISIBLE);
            } else {
                begin_btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    //引导页滚动
    class WelcomePageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageViewLists.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // Pages are keyed by the view itself, matching what instantiateItem returns.
            return v == obj;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Removes the page from the pager but keeps it in pageViewLists, so instantiateItem can
         * add the same view back later.
         */
        @Override
        public void destroyItem(View view, int position, Object object) {
            ((ViewPager) view).removeView(pageViewLists.get(position));
        }

        @Override
        public Object instantiateItem(View view, int position) {
            ((ViewPager) view).addView(pageViewLists.get(position));
            return pageViewLists.get(position);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Returns no saved state, so the adapter keeps nothing across recreation; restoreState is
         * empty to match.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public void finishUpdate(View view) {
        }
    }

    /**
     * Counts a click only on the last page, and only when the touch point that onTouch recorded
     * falls inside a fixed rectangle given as fractions of the view's width and height.
     */
    class WelcomePageClickListener implements View.OnClickListener, View.OnTouchListener {
        @Override
        public void onClick(View v) {
            if (viewPager.getCurrentItem() == viewPager.getChildCount()) {
                int wx = v.getWidth();
                int wy = v.getHeight();

                // Normalises the touch point; for a 1000 px wide view, touchX 500 gives 0.5, which
                // lies inside the x range below.
                double cxRate = (double) touchX / wx;
                double cyRate = (double) touchY / wy;

                double xMinRate = 0.27941176470588236;
                double xMaxRate = 0.6948529411764706;

                double yMinRate = 0.700218818380744;
                double yMaxRate = 0.8008752735229759;

                if ((cxRate > xMinRate) && (cxRate < xMaxRate) && (cyRate > yMinRate) && (cyRate < yMaxRate)) {
                    redirectTo();
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Only the down position is kept; onClick reads it after the finger lifts.
                    touchX = x;
                    touchY = y;
                    break;
            }
            // Returning false leaves the event unconsumed, so normal click handling still runs and
            // reaches onClick.
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking is paired: onResume here and onPause below.
        MobclickAgent.onResume(this);

        // Also asks Umeng to refresh its online configuration each time the screen resumes.
        MobclickAgent.updateOnlineConfig(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
