/*
 * Softens the edges of the cut-out image that EraserActivity leaves in its static field, using a
 * blur radius picked on the seek bar. When the seek bar is released, processingBitmap_Blur runs
 * processBlurEffect on a worker thread behind a non-cancelable progress dialog, and the dialog's
 * dismiss listener shows the result and stores it in the static bitmap field. processBlurEffect
 * blurs the cut-out's alpha, makes a shrunk and a grown copy of that mask, and uses both with
 * SRC_IN to clip the unblurred original from EraserActivity.orgBitmap. A two-step tutorial shows
 * until its "advanceedit" preference flag is cleared, and an ad loads unless the default
 * preferences disable ads.
 */
package com.dravatra.camerapicture;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdvanceEditActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageView main_img;
    private SeekBar seekBar;
    /**
     * Static, so it stays reachable outside this activity; it starts as the unblurred cut-out and
     * is replaced after each blur that succeeds.
     */
    public static Bitmap bitmap;
    private boolean isTutOpen = true;
    SharedPreferences sharedpreferences;
    private static final String MyPREFERENCES = "MyPrefs" ;
    SharedPreferences preferences;
    AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_edit);

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Defaults to true, so the tutorial shows on the first visit and stops once
        // showTutorialDialog writes false.
        isTutOpen = sharedpreferences.getBoolean("advanceedit", true);

        main_img = findViewById(R.id.main_img);

        // Starts from the unblurred image EraserActivity left in its static field.
        bitmap = EraserActivity.bitmap;
        main_img.setImageBitmap(bitmap);

        seekBar = findViewById(R.id.seekbar);

        // Progress 0 means no blur, which matches the unblurred bitmap shown at start.
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Work runs only when the finger lifts, not on every progress change, so one drag
                // triggers one blur; a progress of 0 restores the source with no processing.
                if(seekBar.getProgress()==0){
                    main_img.setImageBitmap(EraserActivity.bitmap);
                    bitmap = EraserActivity.bitmap;
                }else{
                    // Always blurs from EraserActivity.bitmap, not from the last result, so blurs
                    // do not stack: moving from 10 to 5 gives radius 5 on the source, not 15.
                    processingBitmap_Blur(EraserActivity.bitmap,seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
        if(isTutOpen)
            showTutorialDialog();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // load ads if ads is not disabled
        mAdView = findViewById(R.id.adView);
        // The flag defaults to false, so ads load unless it has been set.
        if(!preferences.getBoolean("isAdsDisabled",false)){
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // The request is still made offline, but the ad view is hidden.
            if(!isNetworkAvailable())
                mAdView.setVisibility(View.GONE);
        } else{
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when an active network exists and reports connected; a null active network
     * counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Two-step dialog that can close only through its own button, because cancel is off; the
     * second click saves the flag that stops it opening automatically.
     */
    private void showTutorialDialog(){
        final Dialog dialog = new Dialog(AdvanceEditActivity.this);
        dialog.setCancelable(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tutorial_dialog);

        final ImageView image = dialog.findViewById(R.id.image);
        final TextView textView = dialog.findViewById(R.id.text);
        final ImageView btnNext = dialog.findViewById(R.id.btn_next);
        // A one-element array, so the anonymous listener can change the step.
        final int[] step = {1};
        image.setImageResource(R.drawable.tut10);
        textView.setText(getResources().getString(R.string.instruction7));
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(step[0] ==1) {
                    step[0] = 2;
                    image.setImageResource(R.drawable.tut11);
                    String sub1 = getResources().getString(R.string.instruction2);
                    // Of the three spaces, the span below replaces the middle one with the done
                    // icon: if sub1 has 10 characters, the span covers index 11 to 12.
                    SpannableString ss = new SpannableString(sub1 + "   " + getResources().getString(R.string.instruction3));
                    Drawable d = getResources().getDrawable(R.drawable.ic_done);
                    // 20dp converted to pixels, so the icon is the same physical size on every
                    // density.
                    int width = ImageUtils.dpToPx(AdvanceEditActivity.this, 20);
                    d.setBounds(0, 0, width, width);
                    ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), sub1.length() + 1, sub1.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    textView.setText(ss);
                    btnNext.setBackgroundResource(R.drawable.tut_done);
                } else if(step[0] == 2){
                    dialog.dismiss();
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("advanceedit", false);
                    // commit writes synchronously, so the flag is stored before the next onCreate
                    // reads it.
                    editor.commit();
                    isTutOpen = false;
                }
            }
        });
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screen_width = displayMetrics.widthPixels;
        dialog.getWindow().getAttributes().width = screen_width;
        // Full screen width and three quarters of the height: a 1920px-tall screen gives a 1440px
        // dialog.
        dialog.getWindow().getAttributes().height = (int) ( displayMetrics.heightPixels*0.75);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View view) {
        // Back and done each have a button id and a text id that map to the same action.
        switch (view.getId()){
            case R.id.btn_back:
            case R.id.txt_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.btn_tut:
                showTutorialDialog();
                break;
            case R.id.btn_done:
            case R.id.txt_done:
                // Passes no extras; the blurred image is left in the static bitmap field.
                Intent intent = new Intent(AdvanceEditActivity.this, AddBackgroundActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            default:break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks the flag, so an ad hides if ads were disabled while this activity was in the
        // background; it never shows one again.
        if(preferences.getBoolean("isAdsDisabled", false))
            mAdView.setVisibility(View.GONE);
    }

    /**
     * The worker does nothing but dismiss the dialog, and the dismiss listener then opens
     * AddBackgroundActivity.
     */
    public void openCvBlur()
    {
        final ProgressDialog ringProgressDialog  = ProgressDialog.show(this, "", getString(R.string.processing_image), true);
        ringProgressDialog.setCancelable(false);
        new Thread(new Runnable(){
            @Override
            public void run() {
                ringProgressDialog.dismiss();
            }
        }).start();
        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent(AdvanceEditActivity.this, AddBackgroundActivity.class);
                startActivity(intent);
            }
        });

    }
    /**
     * The result comes back through a one-element array; the dialog is dismissed from the worker,
     * but the dismiss listener runs on the main thread, so the image view is only updated there.
     */
    void processingBitmap_Blur(final Bitmap bm, final int radius){
        final ProgressDialog ringProgressDialog  = ProgressDialog.show(this, "", getString(R.string.processing_image), true);
        ringProgressDialog.setCancelable(false);
        final Bitmap[] resultHolder = new Bitmap[1];
        new Thread(new Runnable(){
            @Override
            public void run() {
                resultHolder[0] = processBlurEffect(bm,radius);
                ringProgressDialog.dismiss();
            }
        }).start();
        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Result is null if processBlurEffect caught an exception or ran out of memory;
                // the last result then stays shown and passed on.
                if (resultHolder[0] == null)
                    return;
                main_img.setImageBitmap(resultHolder[0]);
                bitmap = resultHolder[0];
            }
        });
    }
    /**
     * Returns the original image clipped by both blurred masks, so its edges fade, or null on any
     * failure.
     */
    private Bitmap processBlurEffect(Bitmap bm, int progress) {
        try{
            Bitmap output = Bitmap.createBitmap(bm.getWidth(),bm.getHeight(), bm.getConfig());
            // The original is scaled to the cut-out's size without filtering, so its pixels line
            // up with the masks.
            Bitmap original = Bitmap.createScaledBitmap(EraserActivity.orgBitmap,bm.getWidth(), bm.getHeight(),false);
            // Index 0 is the mask shrunk by the radius and index 1 the mask grown by it.
            Bitmap[] temp = getBlurAlpha(bm,progress);
            Canvas canvass = new Canvas();
            canvass.setBitmap(output);
            Paint p= new Paint();
            p.setAntiAlias(true);
            // SRC_IN keeps the source colours only where the destination has alpha, so output
            // becomes the original inside the grown blurred mask.
            canvass.drawBitmap(temp[1], 0, 0, p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvass.drawBitmap(original, 0, 0, p);

            Bitmap target = Bitmap.createBitmap(bm.getWidth(),bm.getHeight(), bm.getConfig());
            Canvas canvas2 = new Canvas();
            canvas2.setBitmap(target);
            Paint p2 = new Paint();
            p2.setAntiAlias(true);
            // Clipping output again by the shrunk mask multiplies the two alphas, so the fade
            // reaches both inward and outward from the cut edge.
            canvas2.drawBitmap(temp[0], 0, 0, p2);
            p2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas2.drawBitmap(output, 0, 0, p2);

            temp[0].recycle();
            temp[1].recycle();
            return target;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Copies bm and then clears all of it except a frame: for 100x80 with radius 5 the rect
     * (10,10,90,70) is cleared, leaving a 10px border.
     */
    public Bitmap getRadiusBitmap(Bitmap bm,int radius) {
        final int RADIUS = radius*2;
        Bitmap target = Bitmap.createBitmap(bm.getWidth(),bm.getHeight(), bm.getConfig());
        Canvas canvas = new Canvas();
        canvas.setBitmap(target);
        canvas.drawBitmap(bm, 0, 0, null);

        // clear the inner rectangle, keeping only a border of twice the radius
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawRect(RADIUS, RADIUS, bm.getWidth()-RADIUS, bm.getHeight()-RADIUS,paint);
        paint.setXfermode(null);
        return target;
    }

    /**
     * extractAlpha gives an alpha-only copy, and drawing it through a NORMAL BlurMaskFilter
     * feathers the edge by the radius on both sides; only the alpha matters to the SRC_IN steps.
     */
    public Bitmap[] getBlurAlpha(Bitmap source,int radius) {
        Bitmap alpha = Bitmap.createBitmap(source.getWidth(),source.getHeight(), source.getConfig());
        Bitmap alphaTemp	= source.extractAlpha();

        Canvas canvas = new Canvas();
        canvas.setBitmap(alpha);
        Paint blurPaint = new Paint();
        blurPaint.setAntiAlias(true);
        blurPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        canvas.drawBitmap(alphaTemp, 0, 0, blurPaint);

        return new Bitmap[]{getresizedAlpha(alpha,radius),getresizedAlphaInc(alpha,radius)};
    }

    /**
     * Scales the mask down by 2·radius and draws it offset by radius, so it stays centred: 200x100
     * with radius 10 gives 180x80 at (10,10). A radius of half the width or height or more gives a
     * size createScaledBitmap rejects, which processBlurEffect catches.
     */
    public Bitmap getresizedAlpha(Bitmap source,int radius){
        final int RADIUS = radius*2;
        Bitmap alpha = Bitmap.createBitmap(source.getWidth(),source.getHeight(), source.getConfig());
        Bitmap bitmapResized = Bitmap.createScaledBitmap(source,source.getWidth()-(RADIUS), source.getHeight()-(RADIUS), true);
        Canvas canvas2 = new Canvas();
        canvas2.setBitmap(alpha);
        canvas2.drawBitmap(bitmapResized, radius, radius, null);
        return alpha;
    }
    /**
     * Scales the mask up by 2·radius and draws it at minus radius, so it stays centred with the
     * overflow cut off: 200x100 with radius 10 gives 220x120 at (-10,-10).
     */
    public Bitmap getresizedAlphaInc(Bitmap source,int radius){
        final int RADIUS = radius*2;
        Bitmap alpha = Bitmap.createBitmap(source.getWidth(),source.getHeight(), source.getConfig());
        Bitmap bitmapResized = Bitmap.createScaledBitmap(source,source.getWidth()+(RADIUS), source.getHeight()+(RADIUS), true);
        Canvas canvas2 = new Canvas();
        canvas2.setBitmap(alpha);
        canvas2.drawBitmap(bitmapResized, -radius, -radius, null);
        return alpha;
    }
}
