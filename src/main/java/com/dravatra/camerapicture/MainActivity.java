/*
 * Every click opens a chooser over ACTION_PICK for images, whichever view was clicked. The pick
 * comes back in onActivityResult, which starts CropActivity with the picked Uri as its intent
 * data. When the result carries no Uri, it shows the import error toast instead.
 */
package com.dravatra.camerapicture;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

/**
 * The start screen: picks a photo from the gallery and hands it to CropActivity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int REQUEST_GALLERY = 764;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onClick(View view) {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.select_picture)), REQUEST_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for another request code, does nothing.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            // data may be null even on RESULT_OK, so both it and a missing Uri lead to the error.
            Uri uri = data == null ? null : data.getData();
            if (uri != null) {
                Intent intent = new Intent(this, CropActivity.class);
                intent.setData(uri);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            } else {
                Toast.makeText(this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
