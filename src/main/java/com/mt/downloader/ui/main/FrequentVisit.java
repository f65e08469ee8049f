/*
 * Fragment that lists the accounts behind saved download records as a grid, ordered by how many
 * records each has, and shows a preview card for a post passed to showPost. initData reads every
 * record on a TaskExecutor thread and adds five fixed accounts. It merges the records by account
 * key into mVisitMap and hands the sorted list to the adapter on the UI thread. showPost adds the
 * post's account to the grid if new, reloads the ad, binds the card and makes it open
 * DetailActivity. Two quick taps on the tips text reveal a button that shares the crash log file.
 */
package com.mt.downloader.ui.main;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.social.share.SocialApp;
import app.album.util.ItemNameHelper;
import app.util.IntentUtils;
import app.util.AdConfig;
import app.util.ImageLoader;
import app.proxy.AppProxyFactory;
import app.proxy.CrashHandler;
import app.util2.RecyclerHelper;
import app.ui.common.Toaster;
import app.core.framework.proxy.task.TaskExecutor;
import app.core.feature.model.DownloadRecord;
import app.core.feature.model.VisitItem;

import com.fbtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.ui.adapter.FrequentAdapter;
import com.mt.downloader.widget.AdapterViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FrequentVisit extends PostFragment {

    private FrequentAdapter mFrequentAdapter;
    private RecyclerView mRecyclerView;
    private ViewGroup mSmallAdLayout;
    /**
     * Keyed by user id, or user name when the id is empty; synchronized because initData writes it
     * from a background task.
     */
    private Map<String, VisitItem> mVisitMap = Collections.synchronizedMap(new TreeMap<>());
    private SmallHolder mSmallHolder;
    private TextView mErrorTv;
    /**
     * Time of the last tap on the tips text, used to detect a double tap.
     */
    private long mLastTipClickTime=0;

    /**
     * Appends five fixed accounts with bundled avatars, each only if its user id is not already a
     * key in mVisitMap; the avatar field holds the drawable resource id as a string.
     */
    private void addAdAccount(List<DownloadRecord> items) {
        DownloadRecord dto = new DownloadRecord();
        dto.setAvatar(String.valueOf(R.mipmap.img_puding));
        dto.setUserName("sample_account_a");
        dto.setUserId("10000000001");
        dto.setAppId(SocialApp.INSTAGRAM.getAppId());
        if (mVisitMap.get(dto.getUserId()) == null) {
            items.add(dto);
        }
        dto = new DownloadRecord();
        dto.setAvatar(String.valueOf(R.mipmap.img_yaoyao));
        dto.setUserName("sample_account_b");
        dto.setUserId("10000000002");
        dto.setAppId(SocialApp.INSTAGRAM.getAppId());
        if (mVisitMap.get(dto.getUserId()) == null) {
            items.add(dto);
        }
        dto = new DownloadRecord();
        dto.setAvatar(String.valueOf(R.mipmap.img_qingyan));
        dto.setUserName("sample_account_c");
        dto.setUserId("10000000003");
        dto.setAppId(SocialApp.INSTAGRAM.getAppId());
        if (mVisitMap.get(dto.getUserId()) == null) {
            items.add(dto);
        }
        dto = new DownloadRecord();
        dto.setAvatar(String.valueOf(R.mipmap.img_qiqi));
        dto.setUserName("sample_account_d");
        dto.setUserId("10000000004");
        dto.setAppId(SocialApp.INSTAGRAM.getAppId());
        if (mVisitMap.get(dto.getUserId()) == null) {
            items.add(dto);
        }
        dto = new DownloadRecord();
        dto.setAvatar(String.valueOf(R.mipmap.img_skyworth));
        dto.setUserName("sample_account_e");
        dto.setUserId("10000000005");
        dto.setAppId(SocialApp.INSTAGRAM.getAppId());
        if (mVisitMap.get(dto.getUserId()) == null) {
            items.add(dto);
        }
    }

    private void addVisit(DownloadRecord dto) {
        // Only a new account key adds a tile; a repeat visit neither appends nor changes the
        // count.
        String key = getKey(dto);
        VisitItem temp = mVisitMap.get(key);
        if (temp == null) {
            //未访问过
            temp = new VisitItem(dto.getAppId(), "", dto.getUserId(), dto.getUserName(), dto.getAvatar());
            List<VisitItem> mediaItems = new ArrayList<>(1);
            mediaItems.add(temp);
            mFrequentAdapter.appendItems(mediaItems);
            mVisitMap.put(key, temp);
        }
    }

    public static FrequentVisit getInstance() {
        return new FrequentVisit();
    }

    /**
     * Falls back to the user name, so records without a user id still group by name.
     */
    private String getKey(DownloadRecord dto) {
        String key = dto.getUserId();
        if (TextUtils.isEmpty(key)) {
            key = dto.getUserName();
        }
        return key;
    }

    private void initData() {
        TaskExecutor.execute(() -> {
            List<DownloadRecord> items = InsApplication.getInsApplication().getDaoSession().getInsBeanDao().queryBuilder()
                        .orderDesc(InsBeanDao.Properties.Id).list();
            // The fixed accounts go at the end of the list, after the stored records.
            addAdAccount(items);
            List<VisitItem> visits = new ArrayList<>();
            for (DownloadRecord dto : items) {
                String key = getKey(dto);
                VisitItem temp = mVisitMap.get(key);
                if (temp == null) {
                    //未访问过
                    temp = new VisitItem(dto.getAppId(), "", dto.getUserId(), dto.getUserName(), dto.getAvatar());
                } else {
                    // A repeated key removes the entry and adds it back after incrementing, so
                    // each account appears once; e.g. three records from one user give one item
                    // counted two above a new item's start.
                    visits.remove(temp);
                    mVisitMap.remove(key);
                    temp.setCount(temp.getCount() + 1);
                }
                mVisitMap.put(key, temp);
                visits.add(temp);
            }
            // Highest count first; Collections.sort is stable, so ties keep their order in visits.
            Collections.sort(visits, (o1, o2) -> o2.getCount() - o1.getCount());
            // The adapter is only touched on the UI thread, through the view's post.
            mRecyclerView.post(() -> mFrequentAdapter.setItems(visits));
        });
    }

    @Override
    public String getAdUnitId() {
        return AdConfig.getFeedAdUnitId();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.frequest_visit;
    }

    @Override
    public void initView() {
        super.initView();
        mErrorTv = getElementView(R.id.btn_upload);
        getElementView(R.id.tv_tips).setOnClickListener(v->{
            // Taps less than 2000 ms apart reveal the log button, e.g. taps at 0 and 1500 ms; the
            // time is stored on every tap, so the gap is measured from the previous tap.
            if ((System.currentTimeMillis()-mLastTipClickTime)<2000) {
                mErrorTv.setVisibility(View.VISIBLE);
            }
            mLastTipClickTime = System.currentTimeMillis();
        });
        mErrorTv.setOnClickListener(v->{
            // Shares the crash log if the file exists, otherwise shows a toast.
            File file = new File(CrashHandler.getInstance().getLogFilePath(getActivity()));
            if (file.exists()) {
                IntentUtils.shareFile(getActivity(),0,file.getPath());
            } else{
                Toaster.getInstance().showShort(R.string.tip_error_none);
            }
        });
        mRecyclerView = getElementView(R.id.recycler_view);
        mFrequentAdapter = new FrequentAdapter(R.layout.item_frequest_visit);
        mFrequentAdapter.setOnItemClickListener(item -> {
            produce(item);
        });
        mRecyclerView.setAdapter(mFrequentAdapter);
        RecyclerHelper.setupLayout(getActivity(), mRecyclerView, RecyclerHelper.LayoutType.RECYCLE_GV, 4);
        mSmallAdLayout = getElementView(R.id.layout_small_view);
        // The preview card starts hidden until showPost; the divider and the more area are hidden
        // here and not shown again in this class.
        mSmallAdLayout.setVisibility(View.GONE);
        getElementView(R.id.view_divider).setVisibility(View.GONE);
        getElementView(R.id.fl_more).setVisibility(View.GONE);
        // The preview card is bound directly from the root view, not through the adapter.
        mSmallHolder = new SmallHolder(mRootView);
        // Runs after the adapter exists because the loaded list is posted to mFrequentAdapter.
        initData();
    }

    public void showPost(DownloadRecord dto) {
        // Needs initView to have run, since it uses the adapter, the card layout and the holder.
        addVisit(dto);
        reloadAd();
        mSmallAdLayout.setVisibility(View.VISIBLE);
        // The listener is replaced on every call, so the card opens the latest post as a
        // one-record list in DetailActivity.
        mSmallAdLayout.setOnClickListener(v -> {
            List<DownloadRecord> dtos = new ArrayList<>(1);
            dtos.add(dto);
            AppProxyFactory.getProxy().getMemory().put(DetailActivity.EXTRA_DATA_LIST, dtos);
            startNewActivityForResult(new Intent(getActivity(), DetailActivity.class), MultiFragment.REQUEST_CODE_DETAIL);
        });
        mSmallHolder.bind(dto);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean showBigAd() {
        return true;
    }

    public class SmallHolder extends AdapterViewHolder<DownloadRecord> {

        private ImageView imageIv;

        public SmallHolder(View itemView) {
            super(itemView);
            imageIv = getView(R.id.iv_image);
        }

        @Override
        public void bind(DownloadRecord dto) {
            // The preview image comes from the item name helper; an empty value or a cleared load
            // shows the grey logo.
            String url = ItemNameHelper.getItemName(dto);
            if (!TextUtils.isEmpty(url)) {
                ImageLoader.loadImageWithCallback(getActivity(), url, new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        if (resource != null) {
                            imageIv.setImageDrawable(resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        imageIv.setImageResource(R.mipmap.ic_logo_gray);
                    }
                });
            } else {
                imageIv.setImageResource(R.mipmap.ic_logo_gray);
            }
            ImageView avatarIv = getView(R.id.iv_avatar);
            ImageLoader.loadImageIntoView(dto.getAvatar(), avatarIv);
            setText(R.id.tv_name, dto.getUserName());
            if (!TextUtils.isEmpty(dto.getContent())) {
                // Content with HTML tags is rendered through Html.fromHtml, plain text as is;
                // empty content hides the field.
                if (AdConfig.containsHtmlTag(dto.getContent())) {
                    setText(R.id.tv_content, Html.fromHtml(dto.getContent()));
                } else {
                    setText(R.id.tv_content, dto.getContent());
                }
                setGone(R.id.tv_content, false);
            } else {
                setGone(R.id.tv_content, true);
            }
            String label = dto.getLabel();
            // Blank or whitespace-only labels are hidden; others are shown trimmed.
            if (TextUtils.isEmpty(label) || TextUtils.isEmpty(label.trim())) {
                setGone(R.id.tv_label, true);
            } else {
                setGone(R.id.tv_label, false);
                setText(R.id.tv_label, dto.getLabel().trim());
            }
        }
    }
}
