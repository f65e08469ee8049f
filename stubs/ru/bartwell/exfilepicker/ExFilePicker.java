// Stand-in for ru.bartwell.exfilepicker.ExFilePicker of ExFilePicker 2.1, whose activity needs the
// old support library.
package ru.bartwell.exfilepicker;

import android.app.Activity;
import android.content.Intent;

import ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity;

/**
 * Only what SettingActivity uses: a folder choice started for a result.
 */
public class ExFilePicker {

    public enum ChoiceType {
        ALL, FILES, DIRECTORIES
    }

    private ChoiceType mChoiceType = ChoiceType.ALL;

    private boolean mUseDarkTheme;

    public void setChoiceType(ChoiceType choiceType) {
        mChoiceType = choiceType;
    }

    public void setUseDarkTheme(boolean useDarkTheme) {
        mUseDarkTheme = useDarkTheme;
    }

    /**
     * Opens the picker; the choice comes back to onActivityResult as an ExFilePickerResult.
     */
    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ExFilePickerActivity.class);
        intent.putExtra(ExFilePickerActivity.EXTRA_CHOICE_TYPE, mChoiceType);
        intent.putExtra(ExFilePickerActivity.EXTRA_USE_DARK_THEME, mUseDarkTheme);
        activity.startActivityForResult(intent, requestCode);
    }
}
