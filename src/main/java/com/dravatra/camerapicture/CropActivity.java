/*
 * Shows the image from the incoming intent's data URI, scaled to the screen, in a CropImageView.
 * When done is pressed, it maps the crop rectangle to the full-size source, cuts it out and writes
 * it as a JPEG that it passes to EraserActivity. initCropData, saveCropedBitmap and saveBitmap run
 * in that order on a worker thread behind a non-cancelable progress dialog. saveBitmap sets
 * pictureFile only on success, and the dismiss listener checks it on the main thread before moving
 * on. On OutOfMemoryError the mapping and cut are retried at a scale 0.1 smaller. A two-step
 * tutorial shows until the "cropactivity" preference flag is cleared.
 */
package com.dravatra.camerapicture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatra.crop.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends AppCompatActivity implements View.OnClickListener{
    static Bitmap bitmap;
    CropImageView cropimage;

    private static final String MyPREFERENCES = "MyPrefs" ;
    SharedPreferences sharedpreferences;
    private boolean isTutOpen = true;

    /**
     * The screen-sized preview; it stays null when there is no URI or decoding fails.
     */
    Bitmap bm = null;
    Uri data;
    File pictureFile;
    Button done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_crop);

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        isTutOpen = sharedpreferences.getBoolean("cropactivity", true);

        data = getIntent().getData();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The height available to the image leaves out the 50dp bottom bar.
        int height = displayMetrics.heightPixels - ImageUtils.dpToPx(this,50);// 50 for bottom view
        int width = displayMetrics.widthPixels;

        if(data!=null) {
            try {
                // The resampler gets the longer of the two available screen sides.
                if(width > height)
                    bm = ImageUtils.getResampleImageBitmap(data,this,width);
                else
                    bm = ImageUtils.getResampleImageBitmap(data,this,height);
            } catch (IOException e) {
                e.printStackTrace();
                // finish() does not end onCreate, so with bm still null the code below still runs
                // into the error dialog branch; the null-URI branch below does the same.
                finish();
            }
        }
        else{
            Toast.makeText(this,getResources().getString(R.string.import_error),Toast.LENGTH_SHORT).show();
            finish();
        }
        // A null preview shows an error dialog whose only way out is OK, which finishes the
        // activity.
        if(bm == null){
            // Uses the device-default dialog theme from Ice Cream Sandwich on and the classic
            // dialog theme before that.
            int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_Dialog;
            final Activity activity = this;
            final AlertDialog parent = new AlertDialog.Builder(this, theme)
                    .setTitle(getResources().getString(R.string.title_error))
                    .setMessage(getResources().getString(R.string.import_error))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                        }})
                    .create();
            parent.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
            parent.show();
        } else {
            // Resizes when either side is too large or both are smaller: with 1080x1700 available,
            // a 1000x1700 image is kept, while 1080x1800 and 800x1000 are both resized.
            if((bm.getWidth() > width || bm.getHeight() >height) || (bm.getWidth()<width && bm.getHeight()<height))
                bm = ImageUtils.resizeBitmap(bm, width, height);
            cropimage=findViewById(R.id.cropimage);
            // The crop frame can have any aspect ratio.
            cropimage.setFixedAspectRatio(false);
            cropimage.setImageBitmap(bm);
        }
        findViewById(R.id.btn_tut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTutorialDialog();
            }
        });
        if(isTutOpen)
            showTutorialDialog();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Same two-step flow as the other tutorials; the second click dismisses it and saves false
     * under "cropactivity".
     */
    private void showTutorialDialog(){
        final Dialog dialog = new Dialog(CropActivity.this);
        dialog.setCancelable(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tutorial_dialog);

        final ImageView image = dialog.findViewById(R.id.image);
        final TextView textView = dialog.findViewById(R.id.text);
        final ImageView btnNext = dialog.findViewById(R.id.btn_next);
        final int[] step = {1};
        image.setImageResource(R.drawable.tut1);
        textView.setText(getResources().getString(R.string.instruction1));
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(step[0] ==1) {
                    step[0] = 2;
                    image.setImageResource(R.drawable.tut2);
                    String sub1 = getResources().getString(R.string.instruction2);
                    // The text gets two spaces; the span at sub1.length()+1 replaces the last one
                    // with the done icon, so a 10-character sub1 gives a span from 11 to 12.
                    SpannableString ss = new SpannableString(sub1 + "  ");
                    Drawable d = getResources().getDrawable(R.drawable.ic_done);
                    int width = ImageUtils.dpToPx(CropActivity.this, 20);
                    d.setBounds(0, 0, width, width);
                    ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), sub1.length() + 1, sub1.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    textView.setText(ss);
                    btnNext.setBackgroundResource(R.drawable.tut_done);
                } else if(step[0] == 2){
                    dialog.dismiss();
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("cropactivity", false);
                    editor.commit();
                    isTutOpen = false;
                }
            }
        });
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screen_width = displayMetrics.widthPixels;
        dialog.getWindow().getAttributes().width = screen_width;
        dialog.getWindow().getAttributes().height = (int) ( displayMetrics.heightPixels*0.75);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }
    public void saveNewBitmap(){
        final ProgressDialog ringProgressDialog  = ProgressDialog.show(this, "", getString(R.string.processing_image), true);
        ringProgressDialog.setCancelable(false);
        // Set again only once this crop is written, so a failed save hands on no file.
        pictureFile = null;
        // Any exception is caught, so the dialog is still dismissed and the listener reports the
        // failure through the null pictureFile.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    initCropData(1.0f);
                }catch(Exception e){
                    e.printStackTrace();
                }
                ringProgressDialog.dismiss();
            }
        }).start();
        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (pictureFile == null) {
                    Toast.makeText(CropActivity.this, getResources().getString(R.string.error_while_saving), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    Intent intent = new Intent(CropActivity.this, EraserActivity.class);
                    // The file URI of the saved crop; EraserActivity reads the image from the
                    // intent data.
                    intent.setData(Uri.fromFile(pictureFile));
                    startActivity(intent);
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }catch (Exception e){e.printStackTrace();}
            }
        });
    }
    /**
     * Maps the crop rect from the displayed bitmap's coordinates to the source's coordinates times
     * scale: a 1000x750 display of a 4000x3000 source at scale 1 gives a ratio of 4, so a left
     * edge of 100 becomes 400.
     */
    public void initCropData(float scale){
        RectF original = cropimage.getActualCropRect();
        float cropWidth = cropimage.getBitmapWidth();
        float cropHeight = cropimage.getBitmapHeight();
        String path= ImageUtils.getRealPathFromURI(getIntent().getData(),this);
        // This file URI is used only to read the source's bounds and its EXIF rotation.
        final Uri imageUri = Uri.parse("file://" + path );
        BitmapFactory.Options options = ImageUtils.getBitmapDims(imageUri, this);
        int rotation = ExifUtils.getExifRotation(path);
        Log.i("texting", "Rotation " + rotation);
        Log.i("texting",original.left+" " +original.top+" and "+original.right+" "+original.bottom);
        int right,left,top,bottom;

        float w = options.outWidth * scale;
        float h = options.outHeight * scale;
        float ratioWidth = w / cropWidth;
        float ratioHeight = h / cropHeight;

        left = (int) (original.left * ratioWidth);
        top = (int) (original.top * ratioHeight);
        right = (int) (original.right * ratioWidth);
        bottom = (int) (original.bottom * ratioHeight);

        //rotate
        if(rotation!= 0) {
            // For quarter turns the stored width and height are swapped before the ratios are
            // worked out: a stored 4000x3000 with rotation 90 gives w=3000, h=4000; 180 keeps the
            // sides as they are.
            if (rotation == 90 || rotation == 270) {
                w = options.outHeight * scale;
                h = options.outWidth * scale;
                ratioWidth = w / cropWidth;
                ratioHeight = h / cropHeight;

                left = (int) (original.left * ratioWidth);
                top = (int) (original.top * ratioHeight);
                right = (int) (original.right * ratioWidth);
                bottom = (int) (original.bottom * ratioHeight);
            }
        }
        Log.i("texting",left+" " +top+" and "+right+" "+bottom);
        Log.i("texting",cropWidth+" " +cropHeight+" and "+w+" "+h);

        Rect mCropRect = new Rect(left,top,right,bottom);
        // The longer scaled side, e.g. 3600 for a 4000x3000 source at scale 0.9; the rect was
        // scaled by the same factor.
        int maxSide = (int)((w > h)?w:h);

        saveCropedBitmap(imageUri,mCropRect,rotation,scale,maxSide);
    }
    /**
     * Decodes the intent's URI again at maxSide and cuts out rect; a rect that reaches outside the
     * decoded bitmap makes createBitmap throw IllegalArgumentException, which the worker's catch
     * in saveNewBitmap handles.
     */
    public void saveCropedBitmap(Uri data, Rect rect , int rotation, float scale , int maxSide){
        Uri data1 = getIntent().getData();
        if(data1!=null) {
            try {
                Bitmap rsbitmap = ImageUtils.getResampleImageBitmap(data1, this, maxSide);
                rsbitmap = Bitmap.createBitmap(rsbitmap,rect.left,rect.top,rect.right-rect.left,rect.bottom-rect.top);

                saveBitmap(rsbitmap);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                // The .05 limit instead of zero allows for float error from repeated subtraction.
                e.printStackTrace();
                // Recursive retry down to a scale of 0.1; below that the crop fails.
                if (scale - .1f >= .05f)
                    initCropData(scale-.1f);
            }
        }else{
            Toast.makeText(this,getResources().getString(R.string.import_error),Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    /**
     * Runs on the worker thread, so the toast for the directory failure is posted with
     * runOnUiThread; every save overwrites the same file under DCIM.
     */
    private void saveBitmap(Bitmap newb) {
        File dir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File mediaStorageDir = new File(dir, "DemoGrabCut/.temp");

        if(!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()) {
                Log.d("", "Can't create directory to save image.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Can't create directory to save image.", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
        }

        String filename = mediaStorageDir.getPath() + File.separator
                + "croped_image.jpg";
        // Set before writing so the catch can reset it; it keeps its value only if every step
        // below succeeds.
        pictureFile = new File(filename);
        try {
            if(pictureFile.exists() == false){ pictureFile.createNewFile();}
            try (FileOutputStream out = new FileOutputStream(pictureFile)) {
                // compress returning false is turned into an exception, so the catch clears
                // pictureFile.
                if (!newb.compress(Bitmap.CompressFormat.JPEG, 100, out))
                    throw new IOException("Can't write " + filename);
                out.flush();
            }
            // The cropped bitmap is not used after being written.
            newb.recycle();
            // Asks the media scanner to index the new file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(pictureFile)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            pictureFile = null;
        }
    }
    @Override
    public void onClick(View view) {
        // Only the done button and its text are handled here; back is handled by onBackPressed.
        switch (view.getId()){
            case R.id.btn_done:
            case R.id.txt_done:
                saveNewBitmap();
                break;
            default:break;
        }
    }
}
