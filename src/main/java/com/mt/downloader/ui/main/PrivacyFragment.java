/*
 * Shows the bundled local page index.html in a WebView and turns any link the page tries to open
 * into a call to the listener's onDone. The listener is set through the factory method rather than
 * stored in the argument bundle, and the bundle stays empty.
 */
package com.mt.downloader.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.album.AdResultFragment;

import com.fbtake.downloader.R;
import com.mt.downloader.MainActivity;

public class PrivacyFragment extends AdResultFragment {

  private MainActivity.Callback mEmailListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    View view=inflater.inflate(R.layout.privacy_fragment,container,false);
    WebView webFunction=view.findViewById(R.id.web_function);
    webFunction.loadUrl("file:///android_asset/index.html");
    // Returning true stops the WebView from navigating, so the page stays in place and the clicked
    // URL is dropped. With no listener set, a click does nothing.
    webFunction.setWebViewClient(new WebViewClient(){
      @Override
      public boolean shouldOverrideUrlLoading(WebView view,String url){
        if(mEmailListener!=null){
          mEmailListener.onDone();
        }
        return true;
      }
    });
    return view;
  }

  @Override
  public void onClick(View view){

  }

  public static PrivacyFragment getInstance(MainActivity.Callback emailListener){
    PrivacyFragment fragment=new PrivacyFragment();
    Bundle bundle=new Bundle();
    fragment.setEmailListener(emailListener);
    fragment.setArguments(bundle);
    return fragment;
  }

  public void setEmailListener(MainActivity.Callback emailListener){
    this.mEmailListener=emailListener;
  }
}
