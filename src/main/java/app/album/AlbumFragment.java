/*
 * Shows the images and videos found in the preferred save directory as a grid, with a selection
 * mode for deleting or sharing several files and a tap that opens the detail screen. initView
 * wires the views and adapter listeners, then initData loads media on a TaskExecutor thread and
 * posts the result back to the UI thread. There completeRecyclerView swaps between the grid and
 * the empty text. selectedPositions holds adapter indices shared by the choice, select-all, delete
 * and share handlers, and it is cleared after rows are removed or selection mode ends. Loading and
 * deleting post progress runnables from the hosting AlbumActivity with a 500 ms delay and remove
 * them when the work finishes, so the fragment must be hosted by AlbumActivity.
 */
package app.album;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.feature.model.DownloadRecord;
import app.social.share.HtmlEmptyCallback;
import app.util.AdConfig;
import app.util.ClipboardHelper;
import app.util.IntentUtils;
import app.util.MediaFileUtils;
import app.util.MediaFiles;
import image.picker.data.MediaRepository;
import image.picker.model.ImageItem;
import app.proxy.AppProxyFactory;
import app.core.framework.proxy.task.TaskExecutor;
import app.util2.RecyclerHelper;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.fbtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.ui.AlbumActivity;
import com.mt.downloader.ui.adapter.AlbumAdapter;
import com.mt.downloader.ui.main.AdFragment;
import com.mt.downloader.ui.main.DetailActivity;
import com.mt.downloader.ui.main.MultiFragment;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.application.FrameworkApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumFragment extends AdFragment {
    public TextView chosenText;
    /**
     * Adapter indices of the checked items in the order they were checked, not sorted; the delete
     * handler, the share handler and the count text all read it, and removeDeletedItems sorts it
     * before removing rows.
     */
    public List<Integer> selectedPositions = new ArrayList<>();
    /**
     * Assigned in initData before the background load uses it.
     */
    public MediaRepository mediaLoader;
    public AlbumAdapter adapter;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public ViewGroup choiceLayout;
    public ImageView choiceIcon;
    /**
     * Rebuilt from the adapter list on every detail open.
     */
    public List<DownloadRecord> detailItems = new ArrayList<>();

    @Override
    public int getLayoutResId() {
        return R.layout.album_fragment;
    }

    @Override
    public boolean showBigAd() {
        return false;
    }

    @Override
    public String getAdUnitId() {
        return AdConfig.getBannerAdUnitId();
    }

    public static AlbumFragment newInstance() {
        return new AlbumFragment();
    }

    @Override
    public void initView() {
        choiceLayout = getElementView(R.id.fl_choice);
        choiceIcon = getElementView(R.id.iv_choices);
        chosenText = getElementView(R.id.tv_chosen);
        emptyView = getElementView(R.id.tv_empty);
        getElementView(R.id.fl_delete).setOnClickListener(this);
        getElementView(R.id.fl_close).setOnClickListener(this);
        getElementView(R.id.fl_share).setOnClickListener(this);
        choiceLayout.setOnClickListener(this);
        adapter = new AlbumAdapter(R.layout.album_item);
        // A long press only switches into selection mode when the adapter is not already in it;
        // toggleEditState returns the new mode, which drives the toolbar, and returning true marks
        // the press as handled.
        adapter.setOnItemLongClickListener((quickAdapter, view, position) -> {
            if (!adapter.isEditMode()) {
                setSelectionMode(adapter.toggleEditState());
                return true;
            }
            return false;
        });
        // Cell taps open the detail screen, while taps on a cell's child views go to
        // onChoiceClick, which only reacts to R.id.fl_choice.
        adapter.setOnItemClickListener((quickAdapter, view, position) -> openDetail(quickAdapter, view, position));
        adapter.setOnItemChildClickListener((quickAdapter, view, position) -> onChoiceClick(quickAdapter, view, position));
        recyclerView = getElementView(R.id.rv);
        RecyclerHelper.setupLayout(mContext.get(), recyclerView, RecyclerHelper.LayoutType.RECYCLE_GV, 4);
        recyclerView.setAdapter(adapter);
        // Runs last because the load uses emptyView and the adapter assigned above.
        initData();
    }

    /**
     * Selection mode hides the title and shows the count text plus the delete, share and
     * select-all controls; using INVISIBLE rather than GONE for those controls keeps their space
     * in the layout when leaving the mode.
     */
    public final void setSelectionMode(boolean editMode) {
        chosenText.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        getElementView(R.id.tv_title).setVisibility(editMode ? View.GONE : View.VISIBLE);
        getElementView(R.id.fl_delete).setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        getElementView(R.id.fl_share).setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        choiceLayout.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
    }

    public final void initData() {
        // The loading indicator only appears if loading takes longer than 500 ms, since
        // applyLoadedItems removes this same runnable when the data arrives.
        emptyView.postDelayed(((AlbumActivity)getActivity()).getLoadProgressRunnable(), 500);
        mediaLoader = MediaRepository.getInstance(FrameworkApplication.getApplication());
        TaskExecutor.execute(() -> loadMediaFiles());
    }

    private void loadMediaFiles() {
        String selectPath = MediaFiles.getPreferredSaveDirectory();
        // Images come first and videos are appended after them, so the grid shows every image
        // before any video; copying into a new ArrayList lets the videos be added to it.
        List<ImageItem> items = new ArrayList<>(mediaLoader.getImages(mContext.get(), selectPath));
        items.addAll(mediaLoader.getVideos(mContext.get(), selectPath));
        emptyView.post(() -> applyLoadedItems(items));
    }

    private void applyLoadedItems(List<ImageItem> items) {
        ((AlbumActivity)getActivity()).dismissLoading();
        emptyView.removeCallbacks(((AlbumActivity)getActivity()).getLoadProgressRunnable());
        // An empty result leaves the adapter untouched, and completeRecyclerView then shows the
        // empty text if it holds no rows.
        if (!items.isEmpty()) {
            adapter.setList(items);
        }
        completeRecyclerView();
    }

    /**
     * Called after loading and after deletion: with no rows it shows the empty text and hides the
     * ad layout, otherwise it shows the grid and the ads.
     */
    public final void completeRecyclerView() {
        if (adapter.getData().size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            setAdLayoutVisible(false);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            setAdLayoutVisible(true);
        }
    }

    /**
     * Converts every grid item into a DownloadRecord holding only its source path as the URL, so
     * the detail screen gets the whole album; nothing happens if the grid is empty.
     */
    private void openDetail(BaseQuickAdapter quickAdapter, View view, int position) {
        List<ImageItem> imageItems = adapter.getData();
        if (imageItems.size() > 0) {
            detailItems.clear();
            for (ImageItem item : imageItems) {
                DownloadRecord record = new DownloadRecord();
                record.setUrls(item.sourcePath);
                detailItems.add(record);
            }
            // The list travels through the proxy's shared memory under "extra_data_list" instead
            // of the intent; only the tapped index and the value 1 under "intent_come_from" go in
            // as extras.
            AppProxyFactory.getProxy().getMemory().put("extra_data_list", detailItems);
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtra("extra_data_index", position);
            intent.putExtra("intent_come_from", 1);
            startNewActivityForResult(intent, MultiFragment.REQUEST_CODE_DETAIL);
        }
    }

    private void onChoiceClick(BaseQuickAdapter quickAdapter, View view, int position) {
        if (view.getId() == R.id.fl_choice) {
            ImageItem item = (ImageItem) adapter.getData().get(position);
            item.isSelected = !item.isSelected;
            // Boxing the position makes remove use List.remove(Object), which drops the matching
            // value; remove(int) would treat it as an index, e.g. deselecting position 5 with only
            // [5] stored would throw instead of emptying the list.
            Integer integer = new Integer(position);
            if (item.isSelected) {
                selectedPositions.add(integer);
            } else {
                selectedPositions.remove(integer);
            }
            view.setSelected(item.isSelected);
            updateChosenText();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_choice:
                // Select-all toggles against the adapter's current all-selected state and rebuilds
                // selectedPositions from scratch, e.g. three rows give [0, 1, 2]; unselecting
                // empties it.
                boolean allSelected = !adapter.isAllSelected();
                adapter.setAllSelected(allSelected);
                if (allSelected) {
                    selectedPositions.clear();
                    for (int i = 0; i < adapter.getData().size(); i++) {
                        selectedPositions.add(i);
                    }
                } else {
                    selectedPositions.clear();
                }
                choiceIcon.setImageResource(allSelected ? R.drawable.bg_icon_choices_select : R.drawable.bg_icon_choices_normal);
                updateChosenText();
                break;
            case R.id.fl_close:
                // In selection mode, close clears every selection and the count text, leaves the
                // mode and restores the toolbar; outside it, close calls finish().
                if (adapter.isEditMode()) {
                    adapter.setAllSelected(false);
                    choiceIcon.setImageResource(R.drawable.bg_icon_choices_normal);
                    if (selectedPositions.size() > 0) {
                        selectedPositions.clear();
                        updateChosenText();
                    }
                    adapter.toggleEditState();
                    setSelectionMode(false);
                } else {
                    finish();
                }
                break;
            case R.id.fl_delete:
                // Deletion needs at least one selection and a confirmation whose text includes the
                // selection count.
                if (selectedPositions.size() > 0) {
                    String hint = AdConfig.formatString(getActivity(), R.string.tip_confirm_multi_delete, selectedPositions.size());
                    InsApplication.getInsApplication().showConfirmDialog(getActivity(), hint, new BaseDialogFragment.ConfirmListener() {
                        @Override
                        public void onConfirm(Object tag) {
                            // As with loading, the delete progress only shows if the work outlasts
                            // 500 ms; removeDeletedItems removes the runnable.
                            chosenText.postDelayed(((AlbumActivity)getActivity()).getDeleteProgressRunnable(), 500);
                            TaskExecutor.execute(() -> deleteSelectedFiles());
                        }

                        @Override
                        public void onCancel() { }

                        // Deletes files in the background, then removes their rows on the UI
                        // thread.
                        private void deleteSelectedFiles() {
                            int start = -1, end = -1;
                            for (Integer position : selectedPositions) {
                                int index = position;
                                if (start == -1) {
                                    start = index;
                                } else {
                                    start = Math.min(index, start);
                                }
                                end = Math.max(index, end);
                                // Files are deleted by each item's sourcePath on the background
                                // thread; the rows stay in the adapter until removeDeletedItems
                                // runs on the UI thread.
                                MediaFileUtils.deleteFiles(((ImageItem) adapter.getData().get(index)).sourcePath);
                            }
                            int finalStart = start, finalEnd = end;
                            emptyView.post(() -> removeDeletedItems(finalStart, finalEnd));
                        }

                        private void removeDeletedItems(int start, int end) {
                            // remove from the highest position down so earlier indices stay valid
                            Collections.sort(selectedPositions);
                            // Example: selections [4, 1, 2] sort to [1, 2, 4], and rows 4, 2 and 1
                            // are removed in that order, each with its own notifyItemRemoved.
                            for (int i = selectedPositions.size() - 1; i > -1; i--) {
                                int index = selectedPositions.get(i);
                                adapter.getData().remove(index);
                                adapter.notifyItemRemoved(index);
                            }
                            chosenText.removeCallbacks(((AlbumActivity)getActivity()).getDeleteProgressRunnable());
                            ((AlbumActivity)getActivity()).dismissDeleteProgressDialog();
                            // The stored indices no longer match the shorter list, so they are
                            // dropped before the count text and the empty-view check refresh.
                            selectedPositions.clear();
                            updateChosenText();
                            completeRecyclerView();
                            InsApplication.getInsApplication().showAdPage();
                        }
                    });
                }
                break;
            case R.id.fl_share:
                // Collects the source paths of the selected rows in selection order; with none
                // selected nothing is shared, and a single path takes IntentUtils' one-file route.
                List<String> paths = new ArrayList<>();
                for (int i = 0; i < selectedPositions.size(); i++) {
                    paths.add(adapter.getData().get(selectedPositions.get(i)).sourcePath);
                }
                if (paths.size() > 0) {
                    IntentUtils.shareFiles(getActivity(), MultiFragment.REQUEST_CODE_SHARE, paths);
                }
                break;
        }
    }

    public final void updateChosenText() {
        // The count text is hidden entirely when nothing is selected and otherwise shows the
        // formatted count.
        chosenText.setVisibility(selectedPositions.size() > 0 ? View.VISIBLE : View.GONE);
        chosenText.setText(AdConfig.formatString(getActivity(), R.string.tip_item_selected, selectedPositions.size()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen resumes, the clipboard is checked and finish() is called when the
        // callback reports false.
        ClipboardHelper.checkClipboardText(choiceIcon, new HtmlEmptyCallback() {
            @Override
            public void isEmptyWithHtml(boolean isEmptyWithHtml) {
                if (!isEmptyWithHtml) {
                    finish();
                }
            }
        });
    }
}
