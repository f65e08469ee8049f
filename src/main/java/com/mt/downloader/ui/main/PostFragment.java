/*
 * Opens the detail screen for a user's saved posts without blocking the UI. produce sends the
 * visited item to a background HandlerThread, which queries the database for that user's records,
 * stores them in proxy memory under "extra_data_list" and replies with a start index. A second
 * handler receives that reply and launches DetailActivity. initView must run before produce
 * because it creates both handlers, and onDestroy stops the worker thread. A loading indicator
 * appears only if no reply arrives within 500 ms.
 */
package com.mt.downloader.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import app.social.share.HtmlEmptyCallback;
import app.util.ClipboardHelper;
import app.proxy.AppProxyFactory;
import app.core.feature.model.DownloadRecord;
import app.core.feature.model.VisitItem;

import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.bean.InsBeanDao;

import java.util.List;

public abstract class PostFragment extends AdFragment {
  private HandlerThread mHandlerThread;
  public MainActivity.MediaMultiActionListener mMediaMultiActionListener;

  private Handler mProduceHandler,mConsumerHandler;

  /**
   * Cleared when a reply arrives or the fragment is destroyed, and read by the delayed check. For
   * example, a reply after 200 ms clears it before the 500 ms check, so no dialog appears.
   */
  private volatile boolean mShouldShowProgressDialog;
  public void produce(VisitItem visitItem){
    mShouldShowProgressDialog=true;
    mRootView.postDelayed(() -> {
      if(mShouldShowProgressDialog){
        ((MainActivity)getActivity()).showLoading();
      }
    },500);
    // Message 1 carries the VisitItem to the worker thread.
    Message msg=mProduceHandler.obtainMessage(1);
    msg.obj=visitItem;
    mProduceHandler.sendMessage(msg);
  }

  private void initThread(){
    mHandlerThread=new HandlerThread("handlerThread");
    mHandlerThread.start();
    mProduceHandler=new Handler(mHandlerThread.getLooper()){
      @Override
      public void handleMessage(Message msg){
        super.handleMessage(msg);
        VisitItem item=(VisitItem)msg.obj;
        // The user id is the default key. If it is empty the user name is used instead, and if
        // both are empty the worker replies at once without querying.
        String condition="where ";
        String data=item.getUserId();
        condition+=InsBeanDao.Properties.UserId.columnName+"=?";
        if(TextUtils.isEmpty(item.getUserId())){
          if(TextUtils.isEmpty(item.getUserName())){
            mConsumerHandler.sendEmptyMessage(1);
            return;
          }else{
            condition="where ";
            condition+=InsBeanDao.Properties.UserName.columnName+"=?";
            data=item.getUserName();
          }
        }
        InsBeanDao dao=InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
        List<DownloadRecord> list=dao.queryRaw(condition,new String[]{data});
        // An empty result sends message 1, which only dismisses the loading state.
        if(list.size()>0){
          AppProxyFactory.getProxy().getMemory().put("extra_data_list",list);
          // Position of the target post, counted over every media file of the posts before it
          int index=0;
          // Example: records A with three files and B with no files, followed by the target C,
          // give an index of 3 + 1 = 4. With no target id, the index stays 0.
          if(!TextUtils.isEmpty(item.getTargetId())){
            for(DownloadRecord record: list){
              if(record.getUrl().equals(item.getTargetId())){
                break;
              }else{
                if(!TextUtils.isEmpty(record.getUrls())){
                  String[] files=record.getUrls().split("BreakChar");
                  index+=files.length;
                }else{
                  index+=1;
                }
              }
            }
          }
          Message message=mConsumerHandler.obtainMessage(2);
          message.arg1=index;
          mConsumerHandler.sendMessage(message);
        }else{
          mConsumerHandler.sendEmptyMessage(1);
        }
      }
    };
    // Built with the no-argument constructor, so it handles messages on the looper of the thread
    // that called initThread, where the activity is touched.
    mConsumerHandler=new Handler(){
      @Override
      public void handleMessage(Message msg){
        super.handleMessage(msg);
        // A reply that arrives after the screen has gone has nothing left to open or dismiss.
        if(getActivity()==null){
          return;
        }
        switch(msg.what){
          case 2:
            mShouldShowProgressDialog=false;
            // Only the start index travels in the intent; the records themselves were put in proxy
            // memory by the worker.
            Intent intent=new Intent(getActivity(),DetailActivity.class);
            intent.putExtra("extra_data_index",msg.arg1);
            startNewActivityForResult(intent,MultiFragment.REQUEST_CODE_DETAIL);
            ((MainActivity)getActivity()).dismissLoading();
            break;
          case 1:
            mShouldShowProgressDialog=false;
            ((MainActivity)getActivity()).dismissLoading();
            break;
        }
      }
    };
  }

  @Override
  public void initView(){
    initThread();
  }

  @Override public void onActivityResult(int requestCode,int resultCode,Intent data){
    super.onActivityResult(requestCode,resultCode,data);
    // When the detail screen returns OK, the clipboard is checked, and the callback ignores both
    // outcomes.
    if(resultCode==Activity.RESULT_OK){
      switch(requestCode){
        case MultiFragment.REQUEST_CODE_DETAIL:
          ClipboardHelper.checkClipboardText(mRootView, new HtmlEmptyCallback(){
            public void onClipBoardChanged() {

            }

            @Override
            public void isEmptyWithHtml(boolean result) {

            }
          });
          break;
      }
    }
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
    // The delayed loading dialog is not shown once the screen has gone.
    mShouldShowProgressDialog=false;
    if (mHandlerThread != null){
      // Quitting discards messages still queued on the worker, so a pending lookup sends no reply.
      mHandlerThread.quit();
    }
  }

  public void setMediaMultiActionListener(MainActivity.MediaMultiActionListener mediaMultiActionListener){
    this.mMediaMultiActionListener=mediaMultiActionListener;
  }
}
