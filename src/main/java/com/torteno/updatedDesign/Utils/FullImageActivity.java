/*
 * Full-screen viewer for one local image file. getIntent stores the file path under
 * AppConstant.imagePath, onCreate reads it back and loads the file into the layout's ImageView,
 * and either back control finishes the screen.
 */
package com.torteno.updatedDesign.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.torteno.R;
import com.torteno.updatedDesign.BaseActivity;

import java.io.File;

public class FullImageActivity extends BaseActivity {

    public static Intent getIntent(Context context, String path) {
        Intent intent = new Intent(context, FullImageActivity.class);
        intent.putExtra(AppConstant.imagePath, path);
        return intent;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);
        // A missing extra yields null and new File(null) throws, so build the intent with
        // getIntent(Context, String).
        String path = getIntent().getStringExtra(AppConstant.imagePath);
        ImageView imageView = findViewById(R.id.imageView);
        imageView.setImageURI(Uri.fromFile(new File(path)));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backLayout:
            case R.id.backImg:
                finish();
                break;
        }
    }
}
