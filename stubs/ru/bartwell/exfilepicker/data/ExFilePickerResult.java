// Stand-in for ru.bartwell.exfilepicker.data.ExFilePickerResult of ExFilePicker 2.1.
package ru.bartwell.exfilepicker.data;

import android.content.Intent;

import java.io.Serializable;
import java.util.List;

/**
 * The folder the items are in (ending with "/") and the names of the chosen items.
 */
public class ExFilePickerResult implements Serializable {

    public static final String EXTRA_RESULT = "RESULT";

    private final String mPath;

    private final List<String> mNames;

    public ExFilePickerResult(String path, List<String> names) {
        mPath = path;
        mNames = names;
    }

    /**
     * The result a picker put into the intent, or null.
     */
    public static ExFilePickerResult getFromIntent(Intent intent) {
        return intent == null ? null : (ExFilePickerResult) intent.getSerializableExtra(EXTRA_RESULT);
    }

    public int getCount() {
        return mNames.size();
    }

    public String getPath() {
        return mPath;
    }

    public List<String> getNames() {
        return mNames;
    }
}
