/*
 * Binds image items into a selectable thumbnail grid and keeps a numbered multi-selection in step
 * with a counter of remaining slots. bindItem draws each cell from the item's isSelected and
 * selectOrder, loads the thumbnail through Glide, and masks unselected cells once remaining
 * reaches zero. It also installs a click handler on the check area that toggles the pick,
 * renumbers later picks and refreshes cells. Cell taps arrive through onResult, which the
 * constructor registers as the item callback, and are passed to the SelectionListener. In mode 0 a
 * camera header, unless hidden, shifts adapter positions one ahead of indexes into data.
 */
package image.picker.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fbtake.downloader.R;
import app.util.callback.SingleCallback;
import app.ui.common.Toaster;
import app.media.core.picker.base.recycler.BaseRecyclerAdapter;
import app.media.core.picker.base.recycler.RecyclerHolder;
import image.picker.model.ImageItem;
import app.util2.DisplayUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * data adapter
 */
public class PickerAdapter extends BaseRecyclerAdapter<ImageItem> implements SingleCallback<Integer> {

	public int mode;
	public boolean hideCamera;
	public int maxCount;

	public List<ImageItem> selectedList = new ArrayList<>();

	public int thumbWidth;
	public int thumbHeight;
	/**
	 * Slots left before the limit. It is set from outside through setRemaining, decremented on
	 * each pick and incremented on each unpick; zero or below blocks new picks and masks
	 * unselected cells.
	 */
	public int remaining;
	public boolean showNumber = true;

	public SelectionListener listener;

	/**
	 * maxCount is only shown in the limit toast.
	 */
	public PickerAdapter(Context context, int res, int maxCount, int mode) {
		super(context, res);

		this.mode = mode;
		this.maxCount = maxCount;
		setItemCallback(this);

		// Thumbnails are requested as a 93 dp square, converted to pixels once here.
		thumbHeight = thumbWidth = DisplayUtils.dpToPx(93);
	}

	@Override
	public void bindItem(final RecyclerHolder holder, final ImageItem imageItem, final int position) {

		TextView checkNumber = (TextView) holder.getView(R.id.check_number);
		ViewGroup checkLayout = (ViewGroup) holder.getView(R.id.check_layout);
		ImageView gifImage = (ImageView) holder.getView(R.id.gif_tag);

		int order = imageItem.selectOrder;
		// A selectOrder of 0 means unpicked; any other value is shown as the badge number.
		if (order != 0) {
			checkNumber.setText(String.valueOf(order));
			checkLayout.setVisibility(View.VISIBLE);
		} else {
			checkNumber.setText("");
			checkLayout.setVisibility(View.INVISIBLE);
		}

		ImageView thumb = (ImageView) holder.getView(R.id.thumbnail);

		RequestOptions options = new RequestOptions().centerCrop().override(thumbWidth,
				thumbHeight);
		Glide.with(context).asBitmap().load("file://" + imageItem.sourcePath)
				.apply(options)
				.into(thumb);

		holder.getView(R.id.check_box).setSelected(imageItem.isSelected);

		// A path counts as a GIF when it contains ".gif" anywhere; empty paths are ruled out
		// first.
		if (!TextUtils.isEmpty(imageItem.sourcePath) && imageItem.sourcePath.contains(".gif")) {
			gifImage.setVisibility(View.VISIBLE);
		} else {
			gifImage.setVisibility(View.INVISIBLE);
		}

		// At the limit, unselected cells get the mask while selected ones stay clear so they can
		// still be unpicked.
		if (remaining <= 0) {
			if (!imageItem.isSelected) {
				holder.getView(R.id.mask).setVisibility(
						View.VISIBLE);
			} else {
				holder.getView(R.id.mask).setVisibility(
						View.GONE);
			}
		} else {
			holder.getView(R.id.mask).setVisibility(
					View.GONE);
		}

		if (!showNumber) {
			checkNumber.setVisibility(View.GONE);
		}

		// Mode 0 always shows the check area, overriding the INVISIBLE set above for unpicked
		// items; mode 2 makes a long press act like a tap on the check area.
		if (mode == 0) {
			checkLayout.setVisibility(View.VISIBLE);
		} else if (mode == 2) {
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					checkLayout.performClick();
					return true;
				}
			});
		}

		// check item
		checkLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int arrayIndex;
				// The layout position is read when the click happens, not the position bound
				// earlier, so the index follows later moves.
				int selectedIndex = holder.getLayoutPosition();

				if (mode == 0) {
					// the camera header takes the first position unless hidden
					arrayIndex = selectedIndex;
					if (!hideCamera) {
						arrayIndex--;
					}

					ImageItem selectedTargetItem = data.get(arrayIndex);
					if (selectedTargetItem.isSelected) {
						remaining++;

						// ImageItem does not override equals, so these removals match by identity,
						// and reinserting at arrayIndex puts the item back in its old slot.
						data.remove(selectedTargetItem);
						selectedList.remove(selectedTargetItem);

						selectedTargetItem.isSelected = false;
						int previousOrder = selectedTargetItem.selectOrder;
						selectedTargetItem.selectOrder = 0;
						data.add(arrayIndex, selectedTargetItem);

						// When remaining is now 1 it was 0 before, so the masks on every unpicked
						// cell must go; that case skips single refreshes and redraws everything
						// further down.
						if (remaining != 1) {
							if (!hideCamera) {
								refreshItem(arrayIndex + 1);
							} else {
								refreshItem(arrayIndex);
							}
						}

						//selectedList all value-1
						for (int i = 0, size = selectedList.size(); i < size; i++) {
							// Picks made after the removed one move down by one. For example, with
							// orders 1, 2 and 3, removing 2 turns the old 3 into 2.
							ImageItem item = selectedList.get(i);

							if (item.selectOrder > previousOrder) {
								//循环update每一个值
								item.position = data.indexOf(item);
								data.remove(item);
								item.selectOrder -= 1;
								// item.position was just set to the item's current index in data.
								data.add(item.position, item);
								if (remaining != 1) {
									if (!hideCamera) {
										refreshItem(item.position + 1);
									} else {
										refreshItem(item.position);
									}
								}
							}
						}

						if (remaining == 1) {
							refreshAll();
						}
					}
					/*
					 * otherwise add clicked item to selected list
					 */
					else {
						// A blocked pick returns before the listener call at the end of the
						// handler.
						if (isLimitReached()) {
							showLimitToast();
							return;
						}

						remaining--;

						data.remove(selectedTargetItem);
						selectedList.remove(selectedTargetItem);
						selectedTargetItem.isSelected = true;
						// The new pick is numbered after the current ones, so two existing picks
						// give it order 3; the removal just above keeps it from being listed
						// twice.
						selectedTargetItem.selectOrder = selectedList.size() + 1;
						selectedList.add(selectedTargetItem);
						data.add(arrayIndex, selectedTargetItem);
						// A pick that uses the last slot must mask every other cell, so the whole
						// grid is redrawn.
						if (isLimitReached()) {

							refreshAll();
						} else {
							if (!hideCamera) {
								refreshItem(arrayIndex + 1);
							} else {
								refreshItem(arrayIndex);
							}
						}
					}

				}

				else if (mode == 2) {

					// Mode 2 has no header offset, so the layout position indexes data directly.
					arrayIndex = selectedIndex;

					ImageItem selectedTargetItem = data.get(arrayIndex);
					if (selectedTargetItem.isSelected) {

						remaining++;

						selectedList.remove(selectedTargetItem);
						data.remove(selectedTargetItem);
						selectedTargetItem.isSelected = false;
						int previousOrder = selectedTargetItem.selectOrder;
						selectedTargetItem.selectOrder = 0;
						data.add(arrayIndex, selectedTargetItem);

						if (remaining == 1) {
							refreshAll();
						} else {
							refreshItem(arrayIndex);
						}

						for (int i = 0, size = selectedList.size(); i < size; i++) {
							ImageItem item = selectedList.get(i);

							if (item.selectOrder > previousOrder) {
								//循环update每一个值
								item.position = data.indexOf(item);
								data.remove(item);
								item.selectOrder -= 1;
								data.add(item.position, item);

								refreshItem(item.position);
							}
						}


					} else {
						if (isLimitReached()) {
							showLimitToast();
							return;
						}

						remaining--;

						data.remove(selectedTargetItem);
						selectedList.remove(selectedTargetItem);
						selectedTargetItem.isSelected = true;
						selectedTargetItem.selectOrder = selectedList.size() + 1;
						selectedList.add(selectedTargetItem);
						data.add(arrayIndex, selectedTargetItem);
						if (isLimitReached()) {

							refreshAll();
						} else {
							refreshItem(arrayIndex);
						}
					}

				}
				// Runs after every click that did not stop at the limit toast. The listener must
				// be set by then, because it is used without a null check.
				listener.onSelectedListChanged(selectedList);

			}
		});

	}

	public void showCameraHeader() {
		if ((mode == 0 && !hideCamera)) {
			setHeaderLayout(R.layout.camera_header);
		}
	}

	public final boolean isLimitReached() {
		return remaining <= 0;
	}

	@Override
	public void onResult(Integer position) {
		// The limit check comes first, so with no slots left a tap only shows the toast, even on
		// the camera header.
		if (isLimitReached()) {
			showLimitToast();
			return;
		}

		int index = position;
		// With the camera header shown, position 0 is the camera and the rest shift by one; for
		// example, position 3 maps to data index 2.
		if ((mode == 0 && !hideCamera)) {
			if (position == 0) {
				listener.onCameraClick();
				return;
			}
			index = position - 1;
		}

		// Without numbering a tap only previews the file; otherwise the listener gets the full
		// list, the picks, the data index and the slots left.
		if (!showNumber) {
			listener.onImagePreview(data.get(index).sourcePath);
		} else {
			listener.onSelect(data,selectedList,index,remaining);
		}
	}

	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	public void setShowNumber(boolean showNumber) {
		this.showNumber = showNumber;
	}

	public void setSelectedList(List<ImageItem> selectedList) {
		// The list object itself is kept, so later picks and unpicks change the caller's list in
		// place.
		this.selectedList = selectedList;
	}

	/**
	 * Clears every pick and redraws the grid.
	 */
	public void resetSelection() {
		// Only the items in data and the selected list are reset; remaining keeps its current
		// value.
		for (ImageItem item : data) {
			item.isSelected = false;
			item.selectOrder = 0;
		}
		selectedList.clear();
		refreshAll();
	}

	public void setHideCamera(boolean hideCamera) {
		this.hideCamera = hideCamera;
	}

	// show no enough toast
	public final void showLimitToast() {

		// The hint string is formatted with maxCount as its argument.
		String warnMsg = context.getResources().getString(R.string.select_limit_hint, maxCount);
		Toaster.getInstance().showShort(warnMsg);
	}

	public interface SelectionListener {
		void onCameraClick();

		void onImagePreview(String path);

		void onSelect(List<ImageItem> all,List<ImageItem> checked,int touchedIndex,int remaining);

		void onSelectedListChanged(List<ImageItem> list);
	}

}
