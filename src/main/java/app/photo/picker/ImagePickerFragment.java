/*
 * Shows device images, and optionally videos, in a four-column grid where the user can pick,
 * preview, capture, clip or delete them. The chosen paths go back to the host activity as its
 * result. initView reads the launch arguments into fields, builds the PickerAdapter and calls
 * initData to fill imageList. The adapter then calls back through the SelectionListener methods,
 * which update chosenList and the confirm button or start follow-up activities whose results come
 * back to onActivityResult. Lists reach the preview screen and come back from it through the
 * StoreFactory store under image_list and image_chosen_list.
 */
package app.photo.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fbtake.downloader.R;
import app.photo.picker.proxy.StoreFactory;
import app.ui.common.Toaster;
import app.util2.FileUtils;
import app.photo.picker.util.ImageUtils;
import app.util2.RecyclerHelper;

import com.mt.framework.application.FrameworkApplication;
import com.mt.framework.view.activity.image.ImageClipActivity;
import com.mt.framework.view.activity.image.ImageViewActivity;
import com.mt.framework.view.widget.ImageFolderPopupWindow;

import image.picker.adapter.PickerAdapter;
import image.picker.data.MediaRepository;
import image.picker.model.ImageBucket;
import image.picker.model.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerFragment extends BaseFragment implements PickerAdapter.SelectionListener {
    public ViewGroup bottomBar;
    public ViewGroup folderAnchor;
    public ImageView arrowView;
    public TextView folderNameView;
    public ImageFolderPopupWindow folderPopup;
    /**
     * Camera output file. It is created on the first camera tap and reused for later taps, and
     * onDestroyView removes it if it is empty.
     */
    public File photoFile;
    /**
     * List handed to the adapter. initData, the preview result and folder switches clear and
     * refill it rather than replace it.
     */
    public List<ImageItem> imageList = new ArrayList<>();
    /**
     * Current selection. onSelectedListChanged replaces it with the adapter's list, while the
     * preview result and folder switches clear and refill it in place.
     */
    public List<ImageItem> chosenList = new ArrayList<>();
    public MediaRepository mediaQuery;
    public PickerAdapter adapter;
    public TextView confirmButton;
    /**
     * Overall pick cap given to the adapter's constructor, default 6. The delete dialog also
     * restores the remaining count to this value.
     */
    public int maxAddCount;
    /**
     * Picks still allowed. It equals maxAddCount unless the caller passes can_add_image_size, and
     * it is the value from which remaining picks are computed after a preview.
     */
    public int canAddCount;
    /**
     * Controls whether the adapter shows selection numbers, and whether a camera shot joins the
     * existing selection or is returned on its own.
     */
    public boolean multiSelect = true;
    public int displayType;//0(默认) 拍照、相册 1.从相册选相片 2.删除作品
    /**
     * Passed to ImageClipActivity as key_clip_type. It is read from the argument of the same name,
     * default 0.
     */
    public int clipType;
    /**
     * Used only in single-select paths. When true, a shot or tapped image goes to
     * ImageClipActivity as request 12 before anything is returned.
     */
    public boolean clipEnabled = false;


    /**
     * initView and initData read the bundle, so it must carry the picker keys before the
     * fragment's view is created.
     */
    public static ImagePickerFragment newInstance(Bundle bundle) {
        ImagePickerFragment imagePickerFragment = new ImagePickerFragment();
        imagePickerFragment.setArguments(bundle);
        return imagePickerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        ImageUtils.deleteFile(Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)).getPath());
        super.onCreate(savedInstanceState);
        mediaQuery = MediaRepository.getInstance(FrameworkApplication.getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params on the layout's root are not applied.
        // initView must run after this assignment because getElementView reads mRootView.
        mRootView = inflater.inflate(R.layout.fragment_image_picker, null);
        initView();
        return mRootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // File.length returns 0 both for a missing file and for one no photo was written to. Only
        // then is the file deleted, so a captured photo is kept.
        if (photoFile != null) {
            if (photoFile.length() == 0) {
                photoFile.delete();
            }
        }

    }

    /**
     * Fills imageList from MediaRepository. With both a directory and a type array, the folder
     * switcher is hidden and each entry adds images (1) or videos (2) from that directory in array
     * order, so {2, 1} lists videos before images. Otherwise only images are queried, with dirName
     * possibly null. An empty or null result leaves imageList cleared and skips setData.
     */
    public void initData() {
        imageList.clear();
        String dirName = getArguments().getString("key_photo_display_path");
        int[] displayType = getArguments().getIntArray("key_media_display_type");
        // This local list shadows the field. Its items are copied into this.imageList at the end
        // so that the adapter is always given the field instance.
        List<ImageItem> imageList = new ArrayList<>();
        if (!TextUtils.isEmpty(dirName) && displayType != null) {
            folderAnchor.setVisibility(View.GONE);
            for (int type : displayType) {
                if (type == 1) {
                    imageList.addAll(mediaQuery.getImages(mContext.get(), dirName));
                } else if (type == 2)
                    imageList.addAll(mediaQuery.getVideos(mContext.get(), dirName));
            }
            // A type array of exactly {2} means videos only, so the camera tile is turned off.
            if (displayType.length == 1 && displayType[0] == 2) {
                adapter.setHideCamera(true);
            }

        } else {
            imageList = mediaQuery.getImages(mContext.get(), dirName);
        }
        adapter.showCameraHeader();

        if (imageList != null && imageList.size() > 0) {
            this.imageList.addAll(imageList);
            adapter.setData(this.imageList);
        }

    }

    /**
     * Binds views, copies the launch arguments into fields, builds the adapter and loads data.
     * initData relies on folderAnchor and adapter being assigned here before it is called.
     */
    public final void initView() {
        bottomBar = getElementView(R.id.layout_bottom_bar);
        folderAnchor = getElementView(R.id.layout_folder);
        folderNameView = getElementView(R.id.tv_folder_name);
        arrowView = getElementView(R.id.iv_folder_arrow);
        getElementView(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        getElementView(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With at least one pick, display type 2 deletes the chosen files after a
                // confirmation dialog, and other types return the chosen paths under image_list.
                // With none, a toast is shown.
                if (getChosenList(ImagePickerFragment.this).size() > 0) {
                    // 2.删除作品
                    if (getDisplayType(ImagePickerFragment.this) == 2) {
                        // delete
                        RecyclerHelper.showDialog(getActivity(), "温馨提示", "确认删除" + getChosenList(ImagePickerFragment.this).size() + "张图片", new RecyclerHelper.ConfirmCallback() {
                            @Override
                            public void onConfirm(Object o) {
                                // Each chosen file is removed from storage and from imageList. The
                                // selection, remaining count and confirm button are then reset.
                                for (ImageItem imageItem : getChosenList(ImagePickerFragment.this)) {
                                    FileUtils.deleteFile(imageItem.sourcePath);
                                    ImageUtils.deleteFile(imageItem.sourcePath);
                                    getImageList(ImagePickerFragment.this).remove(imageItem);
                                }
                                getAdapter(ImagePickerFragment.this).resetSelection();
                                // update select number
                                getAdapter(ImagePickerFragment.this).setRemaining(getMaxAddCount(ImagePickerFragment.this));
                                getAdapter(ImagePickerFragment.this).setSelectedList(new ArrayList<ImageItem>());
                                getConfirmButton(ImagePickerFragment.this).setVisibility(View.GONE);
                                // reset
                                setFolderPopup(ImagePickerFragment.this, null);
                            }
                        }, "取消", "确认", false, false);

                    } else {
                        // choose or add
                        Intent intent = new Intent();
                        ArrayList<String> list = new ArrayList<>();
                        for (ImageItem imageItem : getChosenList(ImagePickerFragment.this)) {
                            list.add(imageItem.sourcePath);
                        }
                        intent.putStringArrayListExtra("image_list", list);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                } else Toaster.getInstance().showShort("请选择1张图片~");
            }
        });
        getElementView(R.id.layout_folder).setOnClickListener(this);
        // Display type defaults to 0 when the caller does not set key_photo_display_type.
        this.displayType = this.getArguments().getInt(
                "key_photo_display_type",
                0);
        multiSelect = getArguments().getBoolean("select_multi", true);
        clipEnabled = getArguments().getBoolean("select_clip", false);
        clipType = getArguments().getInt("key_clip_type", 0);

        confirmButton = getElementView(R.id.tv_confirm);
        RecyclerView recyclerView = getElementView(R.id.recycler_view);
        RecyclerHelper.setupLayout(mContext.get(), recyclerView, RecyclerHelper.LayoutType.RECYCLE_GV, 4);
        maxAddCount = getArguments().getInt("max_add_image_size", 6);

        // Without can_add_image_size the full maxAddCount may be picked. Bundle.getInt returns the
        // 6 or 1 fallback only when the key exists but its value is not an int.
        if (!getArguments().containsKey("can_add_image_size"))
            canAddCount = maxAddCount;
        else
            canAddCount = getArguments().getInt("can_add_image_size", multiSelect ? 6 : 1);

        confirmButton.setVisibility(View.GONE);
        // Types 1 and 2 hide the bottom bar. Type 0 keeps it.
        if (displayType == 1 ||
                displayType == 2)
            bottomBar.setVisibility(View.GONE);


        adapter = new PickerAdapter(mContext.get(),
                R.layout.item_image_picker, maxAddCount, displayType);

        // The adapter gets the total cap in its constructor and the remaining count here, so a
        // caller passing can_add_image_size 2 with max 6 starts with two picks left.
        adapter.setRemaining(canAddCount);
        adapter.setListener(this);

        adapter.setShowNumber(multiSelect);
        recyclerView.setAdapter(adapter);

        // Must come last because it uses adapter and folderAnchor, both assigned above.
        initData();
    }


    /**
     * Ignores every non-OK result, then dispatches on the codes this fragment starts with: 10
     * camera, 11 preview from type 0, 12 clip, 13 preview from other types.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == 10) {
            if (photoFile == null) return;
            Intent intent = new Intent();
            // Multi-select appends the compressed shot to the current selection and returns every
            // chosen path. For example, two picked images plus a shot give a three-entry
            // image_list.
            if (multiSelect) {
                ImageItem item = new ImageItem();
                File file = ImageUtils.compressFile(photoFile, 500, true);
                String filePath = file.getPath();
                item.sourcePath = filePath;
                chosenList.add(item);
                ArrayList<String> list = new ArrayList<>();
                for (ImageItem imageItem : chosenList)
                    list.add(imageItem.sourcePath);
                intent.putExtra("image_list", list);
            } else {
                // With clipping, the raw shot goes to ImageClipActivity and the answer arrives as
                // request 12. Returning here skips the result and finish calls below.
                if (clipEnabled) {
                    intent.setClass(mContext.get(), ImageClipActivity.class);
                    intent.putExtra("key_intent_url", photoFile.getPath());
                    intent.putExtra("key_clip_type", clipType);
                    startActivityForResult(intent, 12);
                    return;
                } else {
                    File file = ImageUtils.compressFile(photoFile, 500, true);
                    String filePath = file.getPath();
                    intent.putExtra("key_intent_url", filePath);
                }
            }
            // ImageUtils.deleteFile is given the original shot's path, while the result carries
            // the path returned by compressFile.
            String dir = photoFile.getPath();
            ImageUtils.deleteFile(dir);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (requestCode == 11) {
            //图片预览返回
            List<ImageItem> imageList;
            // The preview can ask the picker to close as well. In that case its own result intent
            // is passed straight through.
            if (data.hasExtra("activity_finish")) {
                setResult(Activity.RESULT_OK, data);
                finish();
                return;
            }
            // The preview hands back its possibly changed lists through the store. Both fields are
            // refilled in place so the adapter keeps the same list instances.
            imageList = StoreFactory.getInstance().createStore().get("image_list");
            this.imageList.clear();
            this.imageList.addAll(imageList);
            List<ImageItem> chosenList = StoreFactory.getInstance().createStore().get("image_chosen_list");
            this.chosenList.clear();
            this.chosenList.addAll(chosenList);
            if (chosenList.size() > 0) {
                confirmButton.setText("添加(" + chosenList.size() + ")");
                confirmButton.setVisibility(View.VISIBLE);
            } else
                confirmButton.setVisibility(View.GONE);
            // The selection is set before the remaining count and data so the adapter redraws with
            // the updated picks.
            adapter.setSelectedList(this.chosenList);
            // canAddCount stays the total; the remaining picks are clamped at zero.
            adapter.setRemaining(Math.max(canAddCount - chosenList.size(), 0));
            adapter.setData(this.imageList);
        } else if (requestCode == 12) {
            Intent intent = new Intent();
            // Forwards the clipped image path from ImageClipActivity under the same key to the
            // host activity.
            intent.putExtra("key_intent_url", data.getStringExtra("key_intent_url"));
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (requestCode == 13) {
            int op = data.getIntExtra("key_intent_operate", 0);
            // When the preview reports operation 3, the item at the reported position is removed
            // from the adapter, and the popup is cleared so the next folder tap builds a new one.
            if (op == 3) {
                int pos = data.getIntExtra("key_intent_position", 0);
                adapter.removeAt(pos);
                folderPopup = null;
            }
        }
    }

    /**
     * Called by the adapter for a tapped item. Type 0 opens the preview with action 1, both counts
     * and both lists in the store, and returns as request 11. Other types use action 0, store only
     * the item list and return as request 13.
     */
    @Override
    public void onSelect(List<ImageItem> imageList, List<ImageItem> chosenImageList, int pos, int action) {

        if (displayType == 0) {
            Intent intent = new Intent(mContext.get(), ImageViewActivity.class);
            intent.putExtra("key_intent_position", pos);
            intent.putExtra("key_intent_action", 1);
            intent.putExtra("can_add_image_size", canAddCount);
            intent.putExtra("max_add_image_size", maxAddCount);
            StoreFactory.getInstance().createStore().put("image_list", imageList);
            StoreFactory.getInstance().createStore().put("image_chosen_list", chosenImageList);
            startActivityForResult(intent, 11);
        } else {
            Intent intent = new Intent(mContext.get(), ImageViewActivity.class);
            intent.putExtra("key_intent_position", pos);
            intent.putExtra("key_intent_action", 0);
            StoreFactory.getInstance().createStore().put("image_list", imageList);
            startActivityForResult(intent, 13);
        }


    }

    @Override
    public void onClick(View v) {
        // The folder popup is built on the first tap and reused after that, when later taps only
        // call startAnim. While it is open the arrow is turned 180 degrees about its centre, and
        // the dismiss callback turns it back to 0.
        if (v.getId() == R.id.layout_folder) {
            if (folderPopup == null) {
                folderPopup = new ImageFolderPopupWindow(mContext.get(), LayoutInflater.from(mContext.get()).inflate(R.layout.popup_image_folder, null));
                folderPopup.setChooseFolderCallBack(new ImageFolderPopupWindow.ChooseFolderCallBack() {
                    @Override
                    public void onChooseFolder(int position, ImageBucket entity) {
                        // Empty buckets are ignored. Otherwise the folder name and imageList
                        // change, the selection is cleared, remaining picks return to canAddCount,
                        // and onSelectedListChanged refreshes the confirm button before the new
                        // data is shown.
                        if (entity != null) {
                            if (entity.imageList == null || entity.imageList.size() <= 0)
                                return;
                            getFolderNameView(ImagePickerFragment.this).setText(entity.bucketName);
                            getImageList(ImagePickerFragment.this).clear();
                            getImageList(ImagePickerFragment.this).addAll(entity.imageList);
                            getAdapter(ImagePickerFragment.this).setRemaining(getCanAddCount(ImagePickerFragment.this));
                            if (getChosenList(ImagePickerFragment.this) != null) {
                                getChosenList(ImagePickerFragment.this).clear();
                            } else setChosenList(ImagePickerFragment.this, new ArrayList<ImageItem>());
                            getAdapter(ImagePickerFragment.this).setSelectedList(getChosenList(ImagePickerFragment.this));
                            ImagePickerFragment.this.onSelectedListChanged(getChosenList(ImagePickerFragment.this));
                            getAdapter(ImagePickerFragment.this).setData(getImageList(ImagePickerFragment.this));
                        }
                    }

                    @Override
                    public void dismiss() {
                        getArrowView(ImagePickerFragment.this).setPivotX(getArrowView(ImagePickerFragment.this).getWidth() / 2);
                        getArrowView(ImagePickerFragment.this).setPivotY(getArrowView(ImagePickerFragment.this).getHeight() / 2);
                        getArrowView(ImagePickerFragment.this).setRotation(0f);
                    }
                });
                folderPopup.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else
                folderPopup.startAnim();
            folderPopup.showAsDropDown(folderAnchor);
            arrowView.setPivotX(arrowView.getWidth() / 2);
            arrowView.setPivotY(arrowView.getHeight() / 2);
            arrowView.setRotation(180f);
        }
    }

    /**
     * Adopts the adapter's list as chosenList. Only types 1 and 2 relabel or hide the confirm
     * button here, with a count such as 3 in the label, and type 0 leaves it unchanged.
     */
    @Override
    public void onSelectedListChanged(List<ImageItem> chosenImageList) {
        chosenList = chosenImageList;
        if (displayType == 1) {
            if (chosenImageList.size() > 0) {
                confirmButton.setText("添加(" + chosenList.size() + ")");
                confirmButton.setVisibility(View.VISIBLE);
            } else confirmButton.setVisibility(View.GONE);
        } else if (displayType == 2) {
            if (chosenImageList.size() > 0) {
                confirmButton.setText("删除(" + chosenList.size() + ")");
                confirmButton.setVisibility(View.VISIBLE);
            } else confirmButton.setVisibility(View.GONE);
        }
    }

    /**
     * photoFile is reused across taps, so a later shot writes into the same file. If it cannot be
     * created, a toast is shown and the camera is not started.
     */
    @Override
    public void onCameraClick() {
        if (photoFile == null) {
            photoFile = ImageUtils.createPhotoFile();
            if (photoFile == null) {
                Toaster.getInstance().showShort("请插入手机SdCard");
                return;
            }
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // From Android N a file URI can no longer be shared, so a FileProvider content URI
            // with read and write grants is passed instead. Its authority is the package name plus
            // .fileProvider, which must match the provider declared in the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileProvider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, 10);
        } catch (Exception e) {
            Toaster.getInstance().showShort("拍照需要授予此权限");
            Log.e("TakePhoto", e.getMessage());
        }
    }

    /**
     * Handles a single image. With clipping enabled it goes to ImageClipActivity and returns
     * through request 12, otherwise its path is returned at once under key_intent_url.
     */
    @Override
    public void onImagePreview(String url) {
        if (clipEnabled) {
            Intent intent = new Intent();
            intent.putExtra("key_clip_type", clipType);
            intent.setClass(mContext.get(), ImageClipActivity.class);
            intent.putExtra("key_intent_url", url);
            startActivityForResult(intent, 12);
        } else {
            Intent intent = new Intent();
            intent.putExtra("key_intent_url", url);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Static accessors that let the anonymous callbacks above read and write this fragment's
     * fields.
     */
    public static List<ImageItem> getChosenList(final ImagePickerFragment imagePickerFragment) {
        return imagePickerFragment.chosenList;
    }

    public static List<ImageItem> setChosenList(final ImagePickerFragment imagePickerFragment, List<ImageItem> chosenList) {
        return imagePickerFragment.chosenList = chosenList;
    }

    public static int getDisplayType(final ImagePickerFragment imagePickerFragment) {
        return imagePickerFragment.displayType;
    }

    public static List<ImageItem> getImageList(final ImagePickerFragment imagePickerFragment) {
        return imagePickerFragment.imageList;
    }

    public static PickerAdapter getAdapter(final ImagePickerFragment imagePickerFragment) {
        return imagePickerFragment.adapter;
    }

    public static int getMaxAddCount(final ImagePickerFragment imagePickerFragment) {
        return imagePickerFragment.maxAddCount;
    }

    public static TextView getConfirmButton(final ImagePickerFragment imagePickerFragment) {
        return imagePickerFragment.confirmButton;
    }

    public static ImageFolderPopupWindow setFolderPopup(final ImagePickerFragment imagePickerFragment, final ImageFolderPopupWindow folderPopup) {
        return imagePickerFragment.folderPopup = folderPopup;
    }

    public static TextView getFolderNameView(final ImagePickerFragment imagePickerFragment) {
        return imagePickerFragment.folderNameView;
    }

    public static int getCanAddCount(final ImagePickerFragment imagePickerFragment) {
        return imagePickerFragment.canAddCount;
    }

    public static ImageView getArrowView(final ImagePickerFragment imagePickerFragment) {
        return imagePickerFragment.arrowView;
    }

}
