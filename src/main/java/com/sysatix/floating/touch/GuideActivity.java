package com.sysatix.floating.touch;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

public class GuideActivity extends BaseActivity implements View.OnClickListener {
    private View page1View;
    private View page2View;
    private View page3View;
    private View page4View;
    private ViewPager pager;
    private boolean newUser;
    private CirclePageIndicator indicator;
    
    /**
     * Closes the guide; only returning users then go on to the customize page.
     */
    @Override
    public void onClick(View v) {
        finish();

        if (!newUser) {
            startActivity(new Intent(this, FloatingCusPage.class));
        }
    }

    private class GuidePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // New users see four pages; returning users see one page showing the final guide
            // image.
            return newUser ? 4 : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = null;
            
            switch (position) {
            case 0:
                page1View = LayoutInflater.from(GuideActivity.this).inflate(R.layout.guide_item, null);
                container.addView(page1View);
                // With a single page, page 0 must carry the closing button itself, since page 3 is
                // never created.
                if (getCount() == 1) {
                    page1View.setBackgroundResource(R.drawable.guide_4);
                    TextView btn = (TextView) page1View.findViewById(R.id.guide_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(GuideActivity.this);
                } else {
                    page1View.setBackgroundResource(R.drawable.guide_1);
                }
                page = page1View;
                break;
            case 1:
                page2View = LayoutInflater.from(GuideActivity.this).inflate(R.layout.guide_item, null);
                container.addView(page2View);
                page2View.setBackgroundResource(R.drawable.guide_2);
                page = page2View;
                break;
            case 2:
                page3View = LayoutInflater.from(GuideActivity.this).inflate(R.layout.guide_item, null);
                container.addView(page3View);
                page3View.setBackgroundResource(R.drawable.guide_3);
                page = page3View;
                break;
            case 3:
                page4View = LayoutInflater.from(GuideActivity.this).inflate(R.layout.guide_item, null);
                container.addView(page4View);
                page4View.setBackgroundResource(R.drawable.guide_4);
                TextView btn = (TextView) page4View.findViewById(R.id.guide_btn);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(GuideActivity.this);
                page = page4View;
                break;
            default :
                page = super.instantiateItem(container, position);
                break;
            }

            return page;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            switch (position) {
            case 0:
                container.removeView(page1View);
                break;
            case 1:
                container.removeView(page2View);
                break;
            case 2:
                container.removeView(page3View);
                break;
            case 3:
                container.removeView(page4View);
                break;
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.guide);
        if (AppUtils.isApi9OrLater()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        pager = (ViewPager)findViewById(R.id.guide_pager);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // A missing extra counts as a new user, so a plain launch shows the full four-page guide.
        newUser = getIntent().getBooleanExtra("new_user", true);
        AppLog.fine("fs", "guide new user:" + newUser);
        // The adapter's page count depends on newUser, so it is set only once that is known.
        pager.setAdapter(new GuidePagerAdapter());
        indicator = (CirclePageIndicator)findViewById(R.id.guide_indicator);
        // The indicator is hidden for returning users because they only have one page.
        if (newUser) {
            indicator.setViewPager(pager);
        } else {
            indicator.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (newUser) {
            PointService.close(getApplicationContext(), PointService.class, 0);
            
            PointService.show(
                    getApplicationContext(),
                    PointService.class,
                    1);
        }
    }

}
