/*
 * Screen that inflates the album layout and puts a new album fragment into its content container,
 * replacing any fragment already there, each time the activity is created.
 */
package com.mt.downloader.ui;

import android.os.Bundle;

import app.album.AlbumFragment;

import com.fbtake.downloader.R;

public class AlbumActivity extends ParentActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity);
        if (this.getSupportFragmentManager() != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_content, AlbumFragment.newInstance())
                    .commit();
        }
    }

}
