/*
 * Crops a picture file to a centred frame and hands the saved crop back to the caller. onCreate
 * decodes the file named by key_intent_url, fits the largest frame of the requested ratio inside
 * it, cuts that into clipped and shows it. The done button then calls saveClip, which writes
 * clipped to the cache folder and sets the result. The cancel button and a file that cannot be
 * decoded both end the screen with no result set.
 */
package com.mt.framework.view.activity.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.fbtake.downloader.R;

import app.ui.common.Toaster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image at key_intent_url to the frame of key_clip_type (1 a 16:9 frame, otherwise a
 * square), centred, shows the result and on confirm writes it to a new JPEG whose path is
 * returned as key_intent_url.
 */
public class ImageClipActivity extends AppCompatActivity {
    public Bitmap clipped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_clip);
        String path = getIntent().getStringExtra("key_intent_url");
        // Any key_clip_type other than 1, including a missing extra, gives a square frame.
        float ratio = getIntent().getIntExtra("key_clip_type", 0) == 1 ? 16f / 9f : 1f;
        Bitmap source = null;
        // A file that cannot be opened is ignored here, and data that cannot be decoded leaves
        // source null; both cases end at the check below.
        try (FileInputStream in = new FileInputStream(path)) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException ignored) {
        }
        if (source == null) {
            Toaster.getInstance().showShort("图片无法打开");
            finish();
            return;
        }
        // Starts from the full width and derives the height; if that is taller than the picture,
        // it fits the height instead. For example, at 16:9 on a 1000x400 picture, 1000/1.78 rounds
        // to 563, which is too tall, so the height becomes 400 and the width round(711.1) = 711.
        int width = source.getWidth();
        int height = Math.round(width / ratio);
        if (height > source.getHeight()) {
            height = source.getHeight();
            width = Math.round(height * ratio);
        }
        // The offsets centre the frame: in that example (1000-711)/2 = 144 across and (400-400)/2
        // = 0 down.
        clipped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        ((ImageView) findViewById(R.id.iv_clip)).setImageBitmap(clipped);
        findViewById(R.id.tv_clip_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_clip_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClip();
            }
        });
    }

    public void saveClip() {
        // Uses the internal cache when there is no external cache. The millisecond timestamp gives
        // each save a new file name.
        File file = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "clip_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            clipped.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            Toaster.getInstance().showShort("保存失败");
            return;
        }
        // Reached only after the write succeeded; on an IOException the screen stays open and no
        // result is set.
        Intent intent = new Intent();
        intent.putExtra("key_intent_url", file.getPath());
        setResult(RESULT_OK, intent);
        finish();
    }
}
