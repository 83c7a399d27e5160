/*
 * Places a cut-out picture taken from AdvanceEditActivity.bitmap over a chosen background, lets
 * the user move, rotate and mirror it and tune its contrast, brightness and saturation, then
 * renders the combined layout to a JPEG in DCIM and opens ShareImageActivity. onCreate loads the
 * cut-out on a worker thread, and the dismiss listener of its progress dialog finishes the setup
 * on the UI thread. The same dialog-and-thread pattern drives filtering and saving. dstBit holds
 * the unfiltered cut-out that every filter pass starts from, while tempBit holds what is shown.
 * The bitmap field is reused for the background, then the captured composite, then the saved
 * output.
 */
package com.dravatra.camerapicture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatra.cyberagent.android.gpuimage.GPUImage;
import com.dravatra.cyberagent.android.gpuimage.GPUImageFilter;
import com.dravatra.cyberagent.android.gpuimage.GPUImageFilterGroup;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.inhouse.adslibrary.Ads_init;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AddBackgroundActivity extends AppCompatActivity implements View.OnClickListener, MultiTouchListener.TouchCallbackListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Set in saveBitmap to the captured composite before the logo is merged into it, so it holds
     * the picture without the logo; it is static so other classes can read it.
     */
    public static Bitmap withoutwatermark_bitmap = null;
    /**
     * Unfiltered source of the cut-out; filters always render from it into tempBit, and a flip
     * mirrors both so they stay aligned.
     */
    public Bitmap dstBit;
    private static final int REQUEST_GALLERY = 764;
    private ImageView main_img,btn_flip,cutout_img;
    /**
     * width is the screen width in pixels and height is the screen height minus
     * ImageUtils.dpToPx(this, 105); both bound every background resize.
     */
    private int width,height;
    /**
     * bitmap is reused: current background, then the capture of main_rel on Done, then the saved
     * output (recycled and nulled after writing); logo is the capture of logo_ll.
     */
    private Bitmap bitmap,tempBit,logo;
    /**
     * Path of the last written file, or null when the save failed; saveBitmap's dismiss listener
     * reads it to decide between an error toast and the share screen.
     */
    private String filename;
    GPUImage gpuImage;
    private RecyclerView default_faces_recyclerview;
    private RecyclerResAdapter default_faces_adapter;
    private LinearLayout seekbar_layout,logo_ll;
    private RelativeLayout main_rel;
    private SeekBar coseek,brseek,saseek,shseek,whseek;
    /**
     * Camera output target set in onCameraButtonClick and read back in onActivityResult.
     */
    private File file = null;

    /**
     * Private preferences file holding the tutorial flag "addbg" and the "isUnlocked" flag written
     * by the unlock dialog.
     */
    private static final String MyPREFERENCES = "MyPrefs" ;
    SharedPreferences sharedpreferences;
    SharedPreferences preferences;
    /**
     * Loaded from "addbg" with default true, so the tutorial opens automatically until the user
     * finishes it once.
     */
    private boolean isTutOpen = true;
    /**
     * isflipped only selects the flip icon; isReadyToSave gates the Done button and is set false
     * when the user declines the unlock dialog.
     */
    private boolean isflipped=false,isUnlocked=true,isReadyToSave=true;

    InterstitialAd mInterstitialAd;
    private static final int REQUEST_CAMERA = 872;
    AdView mAdView;

    /**
     * List items in display order: position 0 is the camera entry, 1 the gallery entry, and
     * position p from 2 up is background b(p-1), e.g. position 2 is b1 and position 26 is b25.
     */
    private int []faceArr = {
            R.drawable.cam,
            R.drawable.gal,
            R.drawable.b1,
            R.drawable.b2,
            R.drawable.b3,
            R.drawable.b4,
            R.drawable.b5,
            R.drawable.b6,
            R.drawable.b7,
            R.drawable.b8,
            R.drawable.b9,
            R.drawable.b10,
            R.drawable.b11,
            R.drawable.b12,
            R.drawable.b13,
            R.drawable.b14,
            R.drawable.b15,
            R.drawable.b16,
            R.drawable.b17,
            R.drawable.b18,
            R.drawable.b19,
            R.drawable.b20,
            R.drawable.b21,
            R.drawable.b22,
            R.drawable.b23,
            R.drawable.b24,
            R.drawable.b25
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_background);

        // Default preferences hold "isAdsDisabled", which is checked here, in onResume and in
        // saveBitmap.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mAdView = findViewById(R.id.adView);
        if (!preferences.getBoolean("isAdsDisabled", false)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            // The banner request is still made, but the banner is hidden when there is no
            // connected network.
            if (!isNetworkAvailable()) {
                mAdView.setVisibility(View.GONE);
            }

            // The interstitial exists only when ads are enabled; saveBitmap touches it only under
            // the same preference check.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

            requestNewInterstitial();
        }else {
            mAdView.setVisibility(View.GONE);
        }

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Read before the cut-out finishes loading, so the dismiss listener below knows whether to
        // open the tutorial.
        isTutOpen = sharedpreferences.getBoolean("addbg",true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int mheight = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        // With a display whose dpToPx(105) is 315 px, a 1920 px screen gives height 1605.
        height = mheight - ImageUtils.dpToPx(AddBackgroundActivity.this, 105);

        gpuImage = new GPUImage(AddBackgroundActivity.this);

        // Must run before the touch listener below, since it looks up main_img and the other
        // views.
        initButtonsUI();

        // Tapping the background hides the flip button and the seek bars; returning false leaves
        // the event unconsumed.
        main_img.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    btn_flip.setVisibility(View.GONE);
                    seekbar_layout.setVisibility(View.GONE);
                }
                return false;
            }
        });

        final ProgressDialog ringProgressDialog = ProgressDialog.show(AddBackgroundActivity.this, "", getResources().getString(R.string.plzwait), true);
        ringProgressDialog.setCancelable(false);

        // The worker only copies the static bitmap into tempBit and dstBit (both the same object
        // at first), then dismisses the dialog to hand control to the listener below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    tempBit = dstBit = AdvanceEditActivity.bitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ringProgressDialog.dismiss();
            }
        }).start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A null cut-out means there is nothing to place, so the activity shows an error
                // and closes.
                if (dstBit != null) {
                    cutout_img.setImageBitmap(dstBit);
                    // The view is sized to the bitmap's pixel size so the multi-touch transforms
                    // start from its natural size.
                    cutout_img.getLayoutParams().width = dstBit.getWidth();
                    cutout_img.getLayoutParams().height = dstBit.getHeight();
                    // Rotation enabled and scale limited to at least 0.1; touch callbacks arrive
                    // in onTouchCallback and onTouchUpCallback.
                    cutout_img.setOnTouchListener(new MultiTouchListener()
                            .enableRotation(true).setHandleTransparecy(true).setMinScale(0.1f).setOnTouchCallbackListener(AddBackgroundActivity.this));

                    if (isTutOpen) {
                        showTutorialDialog();
                    }

                    // Start with a random background among the available ones
                    String res = "b" + String.valueOf((int) (isUnlocked?(Math.random() * 25) + 1:(Math.random() * 5) + 1));
                    int resId = getResources().getIdentifier(res, "drawable", getPackageName());
                    setBackgroundImage(resId);
                }else {
                    Toast.makeText(AddBackgroundActivity.this,getResources().getString(R.string.error_while_saving),Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Two-page tutorial: the first press of btn_next swaps to the second page and the second press
     * closes it.
     */
    private void showTutorialDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tutorial_dialog);

        final ImageView image = dialog.findViewById(R.id.image);
        final TextView text = dialog.findViewById(R.id.text);
        final ImageView btn_next = dialog.findViewById(R.id.btn_next);

        // One-element array so the anonymous listener can change the page counter.
        final int []c={1};
        image.setImageResource(R.drawable.tut12);
        text.setText(getResources().getString(R.string.instruction9));
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(c[0]==1){
                    c[0]=2;
                    image.setImageResource(R.drawable.tut13);

                    String ss = getResources().getString(R.string.instruction10_1);
                    // Three spaces separate the two texts; the span covers index ss.length()+1,
                    // the middle space, e.g. 11 when ss has 10 characters, and replaces it with
                    // the flip icon.
                    SpannableString ss1 = new SpannableString(ss + "   " +getResources().getString(R.string.instruction10_2));
                    Drawable drawable1 = getResources().getDrawable(R.drawable.flip1);
                    int size = ImageUtils.dpToPx(AddBackgroundActivity.this, 20);
                    drawable1.setBounds(0, 0, size, size);
                    ImageSpan is1 = new ImageSpan(drawable1, DynamicDrawableSpan.ALIGN_BASELINE);
                    ss1.setSpan(is1, ss.length()+1, ss.length()+2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    text.setText(ss1);

                    btn_next.setBackgroundResource(R.drawable.tut_done);
                }else if(c[0]==2){
                    dialog.dismiss();
                    // Storing addbg=false stops onCreate from opening the tutorial again; btn_tut
                    // can still open it.
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("addbg",false);
                    editor.commit();
                    isTutOpen=false;
                }
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        dialog.getWindow().getAttributes().width = width;
        // Full screen width and 75% of screen height, e.g. 1440 px on a 1920 px screen.
        dialog.getWindow().getAttributes().height = (int)(height*0.75);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;

        dialog.show();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Binds every view and listener the other methods use; all seek bars report to this activity,
     * but only onStopTrackingTouch does work.
     */
    private void initButtonsUI(){
        logo_ll = findViewById(R.id.logo_ll);
        btn_flip = findViewById(R.id.btn_flip);
        main_img=findViewById(R.id.main_img);
        cutout_img = findViewById(R.id.cutout_img);
        main_rel = findViewById(R.id.main_rel);
        seekbar_layout = findViewById(R.id.seekbar_layout);

        coseek = findViewById(R.id.coseek);
        brseek = findViewById(R.id.brseek);
        saseek = findViewById(R.id.saseek);
        shseek = findViewById(R.id.shseek);
        whseek = findViewById(R.id.whseek);

        coseek.setOnSeekBarChangeListener(this);
        brseek.setOnSeekBarChangeListener(this);
        saseek.setOnSeekBarChangeListener(this);
        shseek.setOnSeekBarChangeListener(this);
        whseek.setOnSeekBarChangeListener(this);

        default_faces_recyclerview = findViewById(R.id.default_faces_recyclerview);
        default_faces_recyclerview.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        default_faces_recyclerview.setLayoutManager(layoutManager);

        default_faces_adapter = new RecyclerResAdapter(this,faceArr,isUnlocked);
        default_faces_recyclerview.setAdapter(default_faces_adapter);
        default_faces_adapter.setListner(new RecyclerResAdapter.OnItemClickListener() {
            @Override
            public void onImageClick(int position, int imgid) {
                // Position 0 opens the camera and 1 the gallery; 2 to 6 (b1..b5) apply freely and
                // re-enable saving; from 7 up the background applies at once, but when locked the
                // unlock dialog follows, and declining it blocks Done.
                if (position == 0) {
                    onCameraButtonClick();
                } else if (position == 1) {
                    onGalleryButtonClick();
                } else if(position>1 && position<7){
                    setBackgroundImage(imgid);
                    isReadyToSave = true;
                } else {
                    setBackgroundImage(imgid);
                    if(!isUnlocked)
                        showUnlockedDialog();
                }
            }
        });
    }

    /**
     * "No" only blocks saving. "Yes" opens the app's store page, then marks the app unlocked,
     * persists the flag and refreshes the list.
     */
    private void showUnlockedDialog(){
        final Dialog alert = new Dialog(AddBackgroundActivity.this);
        alert.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.custom_dialog);
        alert.setCancelable(true);

        Button btn_no = alert.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                isReadyToSave = false;
            }
        });

        Button btn_yes = alert.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                alert.cancel();
                isReadyToSave = true;

                isUnlocked=true;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("isUnlocked",isUnlocked);
                editor.commit();
                default_faces_adapter.setUnlocked(true);
            }
        });

        // width here is the activity field, the screen width.
        alert.getWindow().getAttributes().width = width;
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        alert.show();
    }

    private void onCameraButtonClick() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A fixed file name in external storage is overwritten on each capture and read back
            // in onActivityResult.
            File imagePath = new File(Environment.getExternalStorageDirectory(), "tempimage.jpg");
            file = imagePath;

            if (file != null) {
                // The authority is the package name plus ".provider" and has to match a
                // FileProvider declared for the app.
                Uri mImageCaptureUri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        getApplicationContext()
                                .getPackageName() + ".provider", file);
                // Read/write access to the output URI is granted to every package that can handle
                // the capture intent, in addition to the intent flags.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    this.grantUriPermission(resolveInfo.activityInfo.packageName, mImageCaptureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivityForResult(intent, REQUEST_CAMERA);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void onGalleryButtonClick() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        // The chooser result returns under REQUEST_GALLERY, and onActivityResult reads its data
        // URI.
        startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.select_picture)), REQUEST_GALLERY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only hides the banner, so turning ads off while the activity is in the background takes
        // effect on return.
        if (preferences.getBoolean("isAdsDisabled", false)) {
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored without a message.
        if (resultCode == RESULT_OK) {
            // The camera result may carry null data because the image goes to the file passed in
            // EXTRA_OUTPUT, so only the gallery path needs data.
            if (data != null || requestCode == REQUEST_CAMERA) {
                if (requestCode == REQUEST_GALLERY) {
                    Uri resultUri = data.getData();
                    if (resultUri != null)
                        createBitmapFromUri(resultUri);
                    else
                        showErrordialog();
                }
                if (requestCode == REQUEST_CAMERA) {
                    if (file != null) {
                        Uri resultUri = Uri.fromFile(file);
                        if (resultUri != null)
                            createBitmapFromUri(resultUri);
                        else
                            showErrordialog();
                    } else
                        showErrordialog();
                }
            }else {
                showErrordialog();
            }
        }
    }

    /**
     * Decodes the picked image, scales it to the width-by-height bounds, shows it as the
     * background and resizes main_rel to match; any failure, including out of memory, ends in an
     * import-error toast.
     */
    private void createBitmapFromUri(Uri uri) {
        try {
            // w is the larger screen bound, e.g. 1605 when width is 1080 and height is 1605.
            int w = (width > height) ? width : height;
            bitmap = ImageUtils.getResampleImageBitmap(uri, AddBackgroundActivity.this, w);
            if (bitmap.getWidth() > width || bitmap.getHeight() > height || (bitmap.getWidth() < width && bitmap.getHeight() < height)) {
                bitmap = ImageUtils.resizeBitmap(bitmap, width, height);
            }
            bitmap = ImageUtils.getResampleImageBitmap(uri, AddBackgroundActivity.this, width);
            // A null decode is turned into an exception so the catch below reports it.
            if (bitmap == null)
                throw new Exception();

            bitmap = ImageUtils.resizeBitmap(bitmap, width, height);

            main_img.setImageBitmap(bitmap);
            // main_rel takes the background's size and is centered, so the Done capture covers
            // exactly the background area.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            main_rel.setLayoutParams(lp);

            isReadyToSave = true;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(AddBackgroundActivity.this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Generic prompt to pick an image again, used when a result carries no usable URI or file.
     */
    private void showErrordialog() {
        AlertDialog alert = new AlertDialog.Builder(AddBackgroundActivity.this, android.R.style.Theme_DeviceDefault_Dialog)
                .setMessage(ImageUtils.getSpannableString(AddBackgroundActivity.this, Typeface.DEFAULT, R.string.picUpImg))
                .setPositiveButton(ImageUtils.getSpannableString(AddBackgroundActivity.this, Typeface.DEFAULT, R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        alert.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-back animation after the default back handling finishes the activity.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.txt_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.btn_done:
            case R.id.txt_done:
                // When saving is blocked, Done reopens the unlock dialog instead of capturing.
                if (isReadyToSave) {
                    // Renders main_rel, background plus cut-out, into bitmap; the null branch
                    // shows the save error.
                    if ((bitmap = viewToBitmap(main_rel)) != null) {
                        // logo_ll is made visible only long enough to copy its drawing cache into
                        // logo, then made invisible again; saveBitmap merges it when ads are
                        // enabled.
                        logo_ll.setVisibility(View.VISIBLE);
                        logo_ll.setDrawingCacheEnabled(true);
                        logo = Bitmap.createBitmap(logo_ll.getDrawingCache());
                        logo_ll.setDrawingCacheEnabled(false);
                        logo_ll.setVisibility(View.INVISIBLE);

                        // false selects JPEG output.
                        saveBitmap(false);
                    } else {
                        Toast.makeText(AddBackgroundActivity.this, getResources().getString(R.string.error_while_saving), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    showUnlockedDialog();
                }
                break;
            case R.id.btn_flip:
                if(isflipped){
                    isflipped=false;
                    btn_flip.setBackgroundResource(R.drawable.flip1);
                }else {
                    isflipped=true;
                    btn_flip.setBackgroundResource(R.drawable.flip2);
                }

                // preScale(-1,1) mirrors horizontally. Both bitmaps are flipped so later filter
                // passes from dstBit stay mirrored, and two presses restore the original.
                Matrix matrix = new Matrix();
                matrix.preScale(-1.0f, 1.0f);
                tempBit = Bitmap.createBitmap(tempBit, 0, 0, tempBit.getWidth(), tempBit.getHeight(), matrix, true);
                dstBit = Bitmap.createBitmap(dstBit, 0, 0, dstBit.getWidth(), dstBit.getHeight(), matrix, true);
                cutout_img.setImageBitmap(tempBit);
                break;
            case R.id.btn_tut:
                showTutorialDialog();
                break;
        }
    }

    /**
     * Decodes the drawable, scales it to the width-by-height bounds, shows it, and sizes and
     * centers main_rel to it; a null result leaves the current background unchanged.
     */
    private void setBackgroundImage(int resId){
        try {
            bitmap = BitmapFactory.decodeResource(getResources(), resId);
            bitmap = ImageUtils.resizeBitmap(bitmap, width, height);
            if (bitmap == null)
                return;

            main_img.setImageBitmap(bitmap);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            main_rel.setLayoutParams(lp);
            main_rel.setBackgroundColor(Color.TRANSPARENT);
        }catch (NullPointerException | OutOfMemoryError e) {
            e.printStackTrace();
            setBackgroundImage(R.drawable.b1);
        }
    }

    /**
     * Writes the captured picture on a worker thread; the dismiss listener then runs on the UI
     * thread and reports failure or opens the share screen. isPNG picks format and extension.
     */
    private void saveBitmap(final boolean isPNG) {
        final ProgressDialog ringProgressDialog = ProgressDialog.show(AddBackgroundActivity.this, "", getResources().getString(R.string.save_image_), true);
        ringProgressDialog.setCancelable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set again only once this picture is written, so a failed save opens no share screen.
                filename = null;
                try {
                    // Kept before the logo merge, so this static holds the picture without the
                    // logo.
                    withoutwatermark_bitmap = bitmap;
                    if (!preferences.getBoolean("isAdsDisabled", false)) {
                        bitmap = ImageUtils.mergelogo(bitmap, logo);
                    }

                    // Output goes to a "Background Eraser" folder inside the public DCIM
                    // directory, created on first use.
                    File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    file = new File(file, "/Background Eraser");
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            Log.d("", "Can't create directory to save image.");
                            // Toasts must run on the UI thread because this code runs on the
                            // worker.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.create_dir_err), Toast.LENGTH_LONG).show();
                                }
                            });
                            throw new IOException("Can't create directory to save image.");
                        }
                    }

                    // The name is "Photo_" plus the current time in milliseconds, so each save
                    // gets its own file.
                    String name = "Photo_" + System.currentTimeMillis();
                    name = isPNG ? name + ".png" : name + ".jpg";
                    filename = file.getPath() + File.separator + name;
                    File phot = new File(filename);

                    try {
                        if (!phot.exists()) {
                            phot.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(phot);
                        boolean written;
                        if (isPNG) {
                            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        } else {
                            written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        }
                        fos.flush();
                        fos.close();
                        // compress returns false when encoding fails; the thrown exception is
                        // caught below and clears filename.
                        if (!written)
                            throw new IOException("Can't write " + filename);

                        bitmap.recycle();
                        bitmap = null;

                        // Asks the media scanner to index the new file so gallery apps can show
                        // it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(phot)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        filename = null;
                    }
                    // Keeps the progress dialog on screen for at least one second after saving.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This dismissal runs on every path, including failures; the dismiss listener
                // opens the share screen only when filename is set.
                ringProgressDialog.dismiss();
            }
        }).start();

        // On success shows the path, opens ShareImageActivity with extras "activity" and "uri"
        // (the file path), and when ads are enabled shows the interstitial if loaded, otherwise
        // constructs Ads_init unless Ads_init.isLoaded() is true.
        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (filename == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_while_saving), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.saved) + " " + filename, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(AddBackgroundActivity.this, ShareImageActivity.class);
                intent.putExtra("activity", "AddBackground");
                intent.putExtra("uri", filename);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                if (!preferences.getBoolean("isAdsDisabled", false)) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        if (Ads_init.isLoaded()) {

                        } else {
                            new Ads_init(getApplicationContext(), getPackageName(), getResources().getString(R.string.dev_name));
                        }
                    }
                }
            }
        });
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size; createBitmap throws for a
     * zero width or height, and finally still drops the view's drawing cache.
     */
    private Bitmap viewToBitmap(RelativeLayout view) {
        Bitmap bm = null;
        try {
            bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas bmCanvas = new Canvas(bm);
            view.draw(bmCanvas);
        } finally {
            view.destroyDrawingCache();
        }
        return bm;
    }

    @Override
    public void onTouchCallback(View view) {
        btn_flip.setVisibility(View.VISIBLE);
        seekbar_layout.setVisibility(View.GONE);
    }

    @Override
    public void onTouchUpCallback(View view) {
        seekbar_layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Snap the bar to its neutral value when released close to it
        int prog = seekBar.getProgress();
        // Brightness snaps to 25 when released at 24 to 26; every other bar snaps to 50 when
        // released at 46 to 54.
        if (seekBar.getId() == R.id.brseek) {
            if (prog > 23 && prog < 27) {
                // The listener is detached so the programmatic setProgress fires no change
                // callback, then re-attached.
                seekBar.setOnSeekBarChangeListener(null);
                seekBar.setProgress(25);
                seekBar.setOnSeekBarChangeListener(this);
            }
        } else {
            if (prog > 45 && prog < 55) {
                seekBar.setOnSeekBarChangeListener(null);
                seekBar.setProgress(50);
                seekBar.setOnSeekBarChangeListener(this);
            }
        }

        // Every release re-renders the cut-out behind a blocking progress dialog.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(AddBackgroundActivity.this, "", getResources().getString(R.string.processing_image), true);
        ringProgressDialog.setCancelable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The filter group is rebuilt from the current bar values on each release and
                    // applied to the unfiltered dstBit, so adjustments never stack on earlier
                    // output.
                    GPUImageFilter con_filter = GPUImageFilterTools.createFilterForType(AddBackgroundActivity.this, GPUImageFilterTools.FilterType.CONTRAST);
                    GPUImageFilter br_filter = GPUImageFilterTools.createFilterForType(AddBackgroundActivity.this, GPUImageFilterTools.FilterType.BRIGHTNESS);
                    GPUImageFilter sa_filter = GPUImageFilterTools.createFilterForType(AddBackgroundActivity.this, GPUImageFilterTools.FilterType.SATURATION);

                    GPUImageFilterTools.FilterAdjuster adjusterCo = new GPUImageFilterTools.FilterAdjuster(con_filter);
                    adjusterCo.adjust(coseek.getProgress());
                    GPUImageFilterTools.FilterAdjuster adjusterBr = new GPUImageFilterTools.FilterAdjuster(br_filter);
                    // Brightness is offset by 25, so its neutral value 25 reaches the adjuster as
                    // 50.
                    adjusterBr.adjust(brseek.getProgress() + 25);
                    GPUImageFilterTools.FilterAdjuster adjusterSa = new GPUImageFilterTools.FilterAdjuster(sa_filter);
                    adjusterSa.adjust(saseek.getProgress());

                    GPUImageFilterGroup group = new GPUImageFilterGroup();
                    group.addFilter(con_filter);
                    group.addFilter(br_filter);
                    group.addFilter(sa_filter);
                    gpuImage.setFilter(group);

                    gpuImage.requestRender();
                    // Only tempBit changes, so dstBit stays the source for the next pass.
                    tempBit = gpuImage.getBitmapWithFilterApplied(dstBit);
                    Log.i("testings", "Bitmap Congfig : " + tempBit.getConfig());
                } catch (Exception e) {
                }
                ringProgressDialog.dismiss();
            }
        }).start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on the UI thread after the worker dismisses the dialog, showing the new
                // tempBit.
                cutout_img.setImageBitmap(tempBit);
            }
        });
    }

    /**
     * Loads the interstitial that saveBitmap's dismiss listener shows once it reports loaded;
     * called only from onCreate when ads are enabled.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
