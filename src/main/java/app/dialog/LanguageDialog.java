/*
 * Shows every AppLanguage constant as a radio list inside a dialog and marks the one that matches
 * the saved "change_language" preference. A user tap on an option passes that language to the
 * confirm listener and closes the dialog. The dialog is sized from the screen width rather than
 * the screen height.
 */
package app.dialog;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import app.proxy.AppProxyFactory;
import app.social.share.AppLanguage;
import app.util2.RecyclerHelper;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.fbtake.downloader.R;
import com.mt.downloader.widget.BaseDialogFragment;

import java.util.Arrays;
import java.util.List;

/**
 * 语言对话框
 */
public class LanguageDialog extends BaseDialog {

    /**
     * A listener should be given, since a tapped option calls it without a null check. The dialog
     * is returned even when showDialog declined to show it.
     */
    public static LanguageDialog showLanguageDialog(Context context, BaseDialogFragment.ConfirmListener listener) {
        LanguageDialog dialog = new LanguageDialog();
        dialog.setListener(listener);
        showDialog(context, dialog, "language_dialog");
        return dialog;
    }

    @Override
    public void initView() {
        RecyclerView recyclerView = findView(R.id.recycler_view);
        RecyclerHelper.setupLayout(getActivity(), recyclerView, RecyclerHelper.LayoutType.RECYCLE_LV, 0);
        List<AppLanguage> list = Arrays.asList(AppLanguage.values());
        // The stored preference is read with "" as its default, and the matching constant is
        // looked up by display name.
        AppLanguage src = AppLanguage.findByDisplayName(AppProxyFactory.getProxy().getPreferences().get("change_language", ""));
        for (AppLanguage language : list) {
            //跟随系统项使用本地化文字
            if (language == AppLanguage.SY) {
                language.setDisplayName(getResources().getString(R.string.text_follow_system));
            }
            // AppLanguage constants are shared objects, so the selected flag and the follow-system
            // label set here stay on them after the dialog closes.
            language.setSelected(language == src);
        }
        LanguageAdapter adapter = new LanguageAdapter(R.layout.language_item, list);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewGroup.LayoutParams layout = rootView.getLayoutParams();
        // This overrides the full width that super.onResume set. Example: on a screen 1080 pixels
        // wide, the width is 864 and the height is 1080 / 0.618, which is about 1747 pixels.
        layout.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
        layout.height = (int) (getResources().getDisplayMetrics().widthPixels / 0.618);
        rootView.setLayoutParams(layout);
    }

    @Override
    public int getLayoutId() {
        return R.layout.language_dialog;
    }


    public class LanguageAdapter extends BaseQuickAdapter<AppLanguage, BaseViewHolder> {

        public LanguageAdapter(int res, List<AppLanguage> list) {
            super(res);
            // The list is copied into the adapter's own data list rather than handed to the
            // superclass constructor.
            getData().clear();
            getData().addAll(list);
        }

        @Override
        public void convert(BaseViewHolder holder, AppLanguage t) {
            RadioButton radioButton = holder.getView(R.id.rb_language);
            radioButton.setText(t.getDisplayName());
            radioButton.setChecked(t.isSelected());
            // The listener is attached after setChecked, so binding this row does not trigger it.
            // A recycled row may still carry an earlier listener, which the isPressed check below
            // filters out.
            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> onOptionChecked(radioButton, t, buttonView, isChecked));
        }


        private void onOptionChecked(RadioButton radioButton, AppLanguage lan, CompoundButton buttonView, boolean isChecked) {
            // Only a pressed button counts as a user choice, so check changes made in code are
            // ignored. Tapping the option that is already checked leaves the state unchanged and
            // fires nothing.
            if (radioButton.isPressed()) {
                listener.onConfirm(lan);
                LanguageDialog.this.dismiss();
            }
        }
    }
}
