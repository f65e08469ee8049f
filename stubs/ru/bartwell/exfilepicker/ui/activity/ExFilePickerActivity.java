// Stand-in for ExFilePicker's screen, ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity of
// ExFilePicker 2.1.
package ru.bartwell.exfilepicker.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;

/**
 * A list of what is under external storage (folders only for ChoiceType.DIRECTORIES); a tap
 * returns that item as the result.
 */
public class ExFilePickerActivity extends Activity {

    public static final String EXTRA_CHOICE_TYPE = "CHOICE_TYPE";

    public static final String EXTRA_USE_DARK_THEME = "USE_DARK_THEME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(getIntent().getBooleanExtra(EXTRA_USE_DARK_THEME, false)
                ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        boolean onlyDirectories = getIntent().getSerializableExtra(EXTRA_CHOICE_TYPE) == ExFilePicker.ChoiceType.DIRECTORIES;
        File root = Environment.getExternalStorageDirectory();
        List<String> names = new ArrayList<>();
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                if ((child.isDirectory() || !onlyDirectories) && !child.isHidden()) {
                    names.add(child.getName());
                }
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // A tap on a folder returns that folder at once in this stub, unlike the library's picker,
        // which opens the folder so the user can browse deeper.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ExFilePickerResult result = new ExFilePickerResult(root.getAbsolutePath() + "/",
                    Collections.singletonList(names.get(position)));
            setResult(RESULT_OK, new Intent().putExtra(ExFilePickerResult.EXTRA_RESULT, result));
            finish();
        });
        setContentView(listView);
    }
}
