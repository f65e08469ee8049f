/*
 * Static usage screen: it inflates its layout, uses the feed ad unit, never shows the big ad and
 * sets up no views or click handling of its own.
 */
package com.mt.downloader.ui.main;

import android.os.Bundle;
import android.view.View;

import app.util.AdConfig;

import com.fbtake.downloader.R;

public class UsageFragment extends AdFragment{
  public static UsageFragment getInstance(){
    UsageFragment fragment=new UsageFragment();
    Bundle bundle=new Bundle();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public boolean showBigAd(){
    return false;
  }

  @Override public String getAdUnitId(){
    return AdConfig.getFeedAdUnitId();
  }

  @Override
  public int getLayoutResId(){
    return R.layout.usage_fragment;
  }

  @Override
  public void initView(){

  }

  @Override
  public void onClick(View view){

  }
}
