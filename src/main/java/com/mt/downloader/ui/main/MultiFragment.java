/*
 * Shows saved download records in a list, either every record from the database or a single record
 * taken from the shared proxy memory, and lets the user open, share, repost, copy, rename or
 * delete each one. initView reads the arguments, wires the adapter's per-item callbacks and then
 * loads data through initData. Every change to the list ends in completeRecyclerView, which swaps
 * between the list and the empty text and hides the ad layout when nothing is shown. Opening a
 * record goes through produce in PostFragment, whose detail screen is started under
 * REQUEST_CODE_DETAIL.
 */
package com.mt.downloader.ui.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AdConfig;
import app.util.AdFactory;
import app.util.IntentUtils;
import app.util.ImageLoader;
import app.util.MediaFileUtils;
import com.mt.downloader.utils.AppUtils;
import app.util.ShareHelper;
import app.proxy.AppProxyFactory;
import app.lib.base.util.MediaScanner;
import app.util2.RecyclerHelper;
import app.core.feature.model.DownloadRecord;
import app.core.feature.model.VisitItem;
import app.core.framework.proxy.task.TaskExecutor;

import com.fbtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.ui.adapter.MultiAdapter;
import com.mt.downloader.widget.BaseDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiFragment extends PostFragment {
  private RecyclerView mRecyclerView;
  /**
   * Read from the fragment arguments; it enables long-press deletion and is also passed to the
   * adapter.
   */
  private boolean mSupportDelete;
  /**
   * When true and no record was found in memory, initData loads nothing, so the list keeps
   * whatever it already holds.
   */
  private boolean mSupportBigAd;
  private MultiAdapter mMultiAdapter;
  private static final String KEY_INTENT_SUPPORT_DELETE = "key_intent_support_delete";
  private static final String KEY_INTENT_SUPPORT_BIG_AD = "key_intent_support_big_ad";
  private TextView mEmptyView;
  public static final int REQUEST_CODE_DETAIL = 1001;
  public static final int REQUEST_CODE_SHARE = 1002;
  /**
   * Record taken from the proxy memory under "buck_name"; when present, the list shows only this
   * record and the database is not queried.
   */
  private DownloadRecord mInsBean;

  /**
   * Both flags travel in the argument bundle, and initView reads them back through getArguments(),
   * so the fragment should be created through this method.
   */
  public static MultiFragment getInstance(boolean supportDelete, boolean supportBigAd) {
    MultiFragment fragment = new MultiFragment();
    Bundle bundle = new Bundle();
    bundle.putBoolean(KEY_INTENT_SUPPORT_DELETE, supportDelete);
    bundle.putBoolean(KEY_INTENT_SUPPORT_BIG_AD, supportBigAd);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public int getLayoutResId() {
    return R.layout.multi_fragment;
  }

  @Override public void initView() {
    // super.initView must run first: PostFragment starts its worker thread there, and produce,
    // which the item callbacks reach, sends to that thread's handler.
    super.initView();
    mSupportDelete=getArguments().getBoolean(KEY_INTENT_SUPPORT_DELETE);
    mSupportBigAd=getArguments().getBoolean(KEY_INTENT_SUPPORT_BIG_AD);
    mMultiAdapter=new MultiAdapter(R.layout.media_item_cascade, mSupportDelete);
    mMultiAdapter.setSelectionListener(mMediaMultiActionListener);
    mRecyclerView=getElementView(R.id.recycler_view);
    mEmptyView=getElementView(R.id.tv_empty);
    mRecyclerView.setAdapter(mMultiAdapter);
    mRecyclerView.setItemAnimator(null);
    if(mSupportDelete){
      // Long press deletes only when deletion is enabled. Unlike the callbacks below, it has no
      // size check on the position.
      mMultiAdapter.setOnItemLongClickListener((adapter, view, position) -> {
        deletePost(position);
        return true;
      });
    }
    mMultiAdapter.setItemListener(new MultiAdapter.ItemActionListener(){
      @Override
      public void onAvatarClicked(int position){
        // Each callback ignores a position at or beyond the current data size, so a stale position
        // does nothing.
        if (mMultiAdapter.getData().size()>position){
          DownloadRecord item=mMultiAdapter.getData().get(position);
          // Tries to open the record's user in its source app. If that fails, it falls back to the
          // same path as tapping the photo.
          boolean opened=IntentUtils.openApp(getActivity(), item.getAppId(),item.getUserId(),item.getUserName());
          if(!opened){
            onItemClicked(position);
          }
        }
      }

      @Override
      public void onCopy(int position){
        if (mMultiAdapter.getData().size()>position) {
          ShareHelper.copyContent(mMultiAdapter.getData().get(position));
        }
      }

      @Override
      public void onDelete(int position){
        if (mMultiAdapter.getData().size()>position) {
          deletePost(position);
        }
      }

      @Override
      public void onDetail(int position){
        if (mMultiAdapter.getData().size()>position) {
          DownloadRecord item=mMultiAdapter.getData().get(position);
          // Only types 1 and 2 open a detail dialog; the flag passed is true for type 2 and false
          // for type 1.
          if(item.getType()==2||item.getType()==1)
            InsApplication.getInsApplication()
                .showDetailDialog(getActivity(), item.getUrls(), item.getType()==2);
        }
      }

      @Override
      public void onItemClicked(int position){
        // A plain item tap behaves exactly like a photo tap.
        onPhotoClicked(position);
      }

      @Override
      public void onOrigin(int position){
        if (mMultiAdapter.getData().size()>position) {
          ShareHelper.launchApp(mMultiAdapter.getData().get(position), getActivity());
        }
      }

      @Override
      public void onPhotoClicked(int position){
        if (mMultiAdapter.getData().size()>position) {
          DownloadRecord item=mMultiAdapter.getData().get(position);
          // The visit carries the record's app id, post URL, user id, name and avatar. produce
          // looks up the saved records of that user and opens the detail screen.
          VisitItem visitItem=new VisitItem(item.getAppId(), item.getUrl(),item.getUserId(),item.getUserName(),item.getAvatar());
          produce(visitItem);
        }
      }

      @Override
      public void onRename(int position){
        if (mMultiAdapter.getData().size()>position) {
          DownloadRecord item=mMultiAdapter.getData().get(position);
          // The stored path is treated as a single file, and the new name keeps it in the same
          // parent directory.
          File file=new File(item.getUrls());
          InsApplication.getInsApplication()
              .showEditDialog(getActivity(), file.getName(), new BaseDialogFragment.ConfirmListener(){
                @Override
                public void onConfirm(Object data){
                  // A null or empty name leaves the file untouched.
                  if(data!=null){
                    String editName=data.toString();
                    if(!TextUtils.isEmpty(editName)) {
                      // Example: "/x/a.jpg" renamed to "b.jpg" gives "/x/b.jpg".
                      String newPath=file.getParentFile().getPath()+"/"+editName;
                      File newFileNameObj=new File(newPath);
                      // The record and the database are updated only after the rename on disk
                      // succeeds; the new path is then rescanned so it shows up as media.
                      if(file.renameTo(newFileNameObj)){
                        MediaScanner.scanFile(newPath);
                        item.setUrls(newPath);
                        mMultiAdapter.getData().get(position).setUrls(newPath);
                        InsApplication.getInsApplication().getDaoSession().getInsBeanDao().update(item);
                      }
                    }
                  }
                }
  
                @Override
                public void onCancel(){
      
                }
              });
        }
      }

      @Override
      public void onRepost(int position){
        if (mMultiAdapter.getData().size()>position) {
          DownloadRecord item=mMultiAdapter.getData().get(position);
          // Reposts use only the first of the paths joined by "BreakChar", and with no paths the
          // URL stays empty. For "a.jpgBreakCharb.mp4" the URL is "a.jpg".
          String url="";
          if(!TextUtils.isEmpty(item.getUrls())){
            String[] files=item.getUrls().split("BreakChar");
            if(files!=null&&files.length>0){
              url=files[0];
            }
          }
          ShareHelper.shareContent(item, getActivity(), url);
        }
      }

      @Override
      public void onShare(int position){
        if (mMultiAdapter.getData().size()>position) {
          DownloadRecord item=mMultiAdapter.getData().get(position);
          // Records with files share all their paths in one intent. Records without files fall
          // back to sharing their text content, and records with neither do nothing.
          if(!TextUtils.isEmpty(item.getUrls())){
            String[] files=item.getUrls().split("BreakChar");
            if(files!=null&&files.length>0){
              List<String> insFiles=new ArrayList<>();
              for(String file: files){
                insFiles.add(file);
              }
              IntentUtils.shareFiles(getActivity(), REQUEST_CODE_SHARE, insFiles);
            }
          }else if(!TextUtils.isEmpty(item.getContent())){
            IntentUtils.shareFile(getActivity(),REQUEST_CODE_SHARE, item.getContent());
          }
        }
      }
    });
    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState){
        // Image requests are paused while the list scrolls and resumed when it goes idle, but only
        // while a network is available; offline, scrolling leaves requests as they are.
        if (AppUtils.getInstance().isNetworkAvailable(mContext.get())) {
          if(newState==RecyclerView.SCROLL_STATE_IDLE){
            ImageLoader.resumeImageRequests(mContext.get());
          }else{
            ImageLoader.pauseImageRequests(mContext.get());
          }
        }
      }
    });
    RecyclerHelper.setupLayout(getActivity(), mRecyclerView, RecyclerHelper.LayoutType.RECYCLE_LV, 0);
    if(AppProxyFactory.getProxy().getMemory().contains("buck_name")){
      mInsBean=AppProxyFactory.getProxy().getMemory().get("buck_name");
    }
    // initData runs last, so the adapter, the views and any memory record are already in place.
    initData();
  }

  @Override
  public void onClick(View view){

  }

  /**
   * Captures the record now and, after confirmation, removes the row that holds it then.
   */
  private void deletePost(int position){
    DownloadRecord insBean=mMultiAdapter.getData().get(position);
    InsApplication.getInsApplication()
        .showConfirmDialog(getActivity(), R.string.text_confirm_delete, new BaseDialogFragment.ConfirmListener(){
          @Override
          public void onConfirm(Object data){
            // When the "theme_delete" preference is false, every file listed in the record is also
            // deleted from storage. When it is true, only the database row and the list row go.
            if(!AppProxyFactory.getProxy().getPreferences().get("theme_delete", false)){
              if(!TextUtils.isEmpty(insBean.getUrls())){
                String[] files=insBean.getUrls().split("BreakChar");
                for(String file: files){
                  MediaFileUtils.deleteFiles(file);
                }
              }
            }
            // The database row is removed by its key whether or not files were deleted.
            InsApplication.getInsApplication().getDaoSession().getInsBeanDao().deleteByKey(insBean.getId());
            removeData(mMultiAdapter.getData().indexOf(insBean));
          }
  
          @Override
          public void onCancel(){
  
          }
        });
  }

  private void initData(){
    if(mMultiAdapter!=null){
      // Loading is skipped only when big-ad mode is on and no memory record exists.
      if(!(mSupportBigAd&&mInsBean==null)){
        final InsBeanDao dao=InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
        mMultiAdapter.getData().clear();
        if(mInsBean!=null){
          mMultiAdapter.addData(mInsBean);
          completeRecyclerView();
        }else{
          // The query runs as a background task, and the results are handed back through
          // mEmptyView.post before the adapter is touched. The sort is by user name ascending when
          // the adapter sorts by name, otherwise by descending id.
          TaskExecutor.execute(() -> {
            List<DownloadRecord> items=mMultiAdapter.isSortByName()?dao.queryBuilder().orderAsc(InsBeanDao.Properties.UserName).list()
                :dao.queryBuilder().orderDesc(InsBeanDao.Properties.Id).list();
            mEmptyView.post(() -> {
              // Ad flags are computed from the loaded list and set before the items are added.
              mMultiAdapter.setAdFlags(AdFactory.computeAdFlags(items));
              mMultiAdapter.addData(items);
              completeRecyclerView();
            });
          });
        }
      }
    }
  }

  @Override public boolean showBigAd(){
    return mSupportBigAd;
  }

  @Override public String getAdUnitId(){
    return AdConfig.getBannerAdUnitId();
  }

  public MultiAdapter getMultiAdapter(){
    return mMultiAdapter;
  }
  
  
  private void removeData(int position){
    mMultiAdapter.remove(position);
    completeRecyclerView();
  }

  /**
   * Lets a caller refresh rows it has changed, then re-evaluates the empty state.
   */
  public void notifyItemRangeChanged(int positionStart,int itemCount){
    mMultiAdapter.notifyItemRangeChanged(positionStart,itemCount);
    completeRecyclerView();
  }
  
  private void completeRecyclerView(){
    // With no rows, the list and the ad layout are hidden and the empty text is shown; otherwise
    // the reverse.
    if(mMultiAdapter.getData().size()==0){
      mRecyclerView.setVisibility(View.GONE);
      mEmptyView.setVisibility(View.VISIBLE);
      setAdLayoutVisible(false);
    }else{
      mRecyclerView.setVisibility(View.VISIBLE);
      mEmptyView.setVisibility(View.GONE);
      setAdLayoutVisible(true);
    }
  }

  public void addData(DownloadRecord data){
    // New records go to the top, and the list scrolls there so the new row is visible.
    mMultiAdapter.addItemAt(0,data);
    completeRecyclerView();
    mRecyclerView.scrollToPosition(0);
  }
}
