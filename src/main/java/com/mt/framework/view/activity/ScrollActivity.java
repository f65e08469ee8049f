package com.mt.framework.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ui.common.TitledPagerAdapter;

import com.fbtake.downloader.R;

import java.util.List;

/**
 * Base of the app's screens. A screen with pages lays out R.id.view_pager and R.id.pager_tab,
 * calls initPager after setContentView and then initData with the page titles and fragments.
 */
public class ScrollActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both fields stay null until initPager runs.
     */
    public ViewPager mPager;
    public PagerTab mPagerTab;

    /**
     * Read in onCreate, so a subclass that styles the status bar itself turns it off before
     * calling super.onCreate.
     */
    private boolean mInitStatusBar = true;

    public void setInitStatusBar(boolean initStatusBar) {
        mInitStatusBar = initStatusBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mInitStatusBar) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_theme));
        }
    }

    /**
     * Finds the pager and its tab strip in the content view and binds them.
     */
    public void initPager() {
        mPager = findViewById(R.id.view_pager);
        mPagerTab = findViewById(R.id.pager_tab);
        // Binds the strip before initData, whose notifyDataSetChanged reads the pager.
        mPagerTab.setViewPager(mPager);
    }

    /**
     * Fills the pager with the fragments; titles are matched to them by index.
     */
    public void initData(List<String> titles, List<Fragment> fragments) {
        // The adapter is set before the tabs are rebuilt, so they take their titles from it.
        mPager.setAdapter(new TitledPagerAdapter(getSupportFragmentManager(), titles, fragments));
        mPagerTab.notifyDataSetChanged();
    }

    public void startNewActivity(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    public void startNewActivityForResult(Class<?> clazz, int requestCode) {
        startActivityForResult(new Intent(this, clazz), requestCode);
    }

    /**
     * Empty by default; subclasses that register themselves as click listener override it.
     */
    @Override
    public void onClick(View view) {
    }
}
