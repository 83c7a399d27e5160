/*
 * Shows a finished picture, lets the user share it with other apps, and offers to remove its
 * watermark either by buying ad removal or by watching a rewarded video. Either way the image file
 * is rewritten from an unwatermarked bitmap that AddBackgroundActivity holds in a static field.
 * Banner, interstitial and rewarded ads run only while the "isAdsDisabled" preference is false,
 * and the ad objects are created in onCreate only in that case, so every later use checks the same
 * preference first. A three-choice rating panel sends low ratings to email and the top rating to
 * the store listing, and a "feedBack" preference hides the panel afterwards. onCreate must run
 * first: it loads preferences, starts billing, registers the watermark receiver and reads the
 * intent extras through initUI.
 */
package com.dravatra.camerapicture;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatra.camerapicture.util.IabHelper;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.inhouse.adslibrary.Ads_init;
import com.inhouse.adslibrary.MoreAppAd;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Handles clicks for every view registered with this as listener, and receives the rewarded-video
 * callbacks, where a granted reward removes the watermark.
 */
public class ShareImageActivity extends AppCompatActivity implements View.OnClickListener, RewardedVideoAdListener {

    private SubsamplingScaleImageView imageView;

    /**
     * Path of the local image file that is displayed, shared and, when the watermark is removed,
     * overwritten in place.
     */
    private Uri phototUri=null;
    AdView mAdView;
    String activityintent;
    /**
     * Taken from AddBackgroundActivity's static field in initUI and written over the displayed
     * file by saveImage_withoutWatermark.
     */
    Bitmap withhoutwatermark;
    TextView removewatermark;
    RelativeLayout watermark_lay, indicator_lay;
    InterstitialAd mInterstitialAd;
    /**
     * Stays null when ads were disabled at onCreate, which is why onResume, onPause and onDestroy
     * check "isAdsDisabled" before touching it.
     */
    private RewardedVideoAd mRewardedVideoAd;
    ImageView indicator;
    Animation shake;
    SharedPreferences preferences;
    MyBilling myBilling;
    MoreAppAd moreAppAd;
    LinearLayout lay_helpFeedback,lay_instructions;
    /**
     * One request code shared by the email intent and the store-listing intent, so that returning
     * from either collapses the feedback panel in onActivityResult.
     */
    private static final int OPEN_HELP_ACITIVITY=2299;

    /**
     * Index order in all three arrays is bad, good, excellent, matching the drawables set in
     * onClick.
     */
    View[] ImageArr = new View[3];
    RelativeLayout[] LayArr = new RelativeLayout[3];
    TextView[] TextArr = new TextView[3];

    /**
     * Reacts to a "Remove_Watermark" broadcast. It only acts if "isAdsDisabled" is already true
     * when the broadcast arrives, and then rewrites the image without the watermark and hides the
     * watermark and indicator controls.
     */
    private BroadcastReceiver myBroadcast_update = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if(preferences.getBoolean("isAdsDisabled",false)){
                saveImage_withoutWatermark();
                findViewById(R.id.water_mark_lay).setVisibility(View.GONE);
                findViewById(R.id.indicator_lay).setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);

        preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Billing is created before anything else that can reach it, such as the purchase button
        // and onActivityResult.
        myBilling=new MyBilling(this);
        myBilling.onCreate();

        IntentFilter filter = new IntentFilter("Remove_Watermark");
        // Registered for the whole life of the activity and unregistered in onDestroy.
        registerReceiver(myBroadcast_update, filter);

        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));

        mAdView = findViewById(R.id.adView);

        // Ads are set up only while ad removal has not been bought; this is the only place the
        // interstitial and rewarded-video objects are created.
        if(!preferences.getBoolean("isAdsDisabled",false)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            // The banner request is still issued when offline, but the view is hidden so no empty
            // slot shows.
            if (!isNetworkAvailable()) {
                mAdView.setVisibility(View.GONE);
            }

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
            requestNewInterstitial();

            //Rewarded video ad
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            mRewardedVideoAd.setRewardedVideoAdListener(this);
            loadRewardedVideoAd();
        }
        else{
            // With ads already removed, the watermark offer and its arrow indicator have nothing
            // left to sell, so they are hidden from the start.
            mAdView.setVisibility(View.GONE);
            findViewById(R.id.water_mark_lay).setVisibility(View.GONE);
            findViewById(R.id.indicator_lay).setVisibility(View.GONE);
        }

        moreAppAd = findViewById(R.id.moreAppAd);
        if(Ads_init.isMoreAppsLoaded()) {
            getResources().getString(R.string.dev_name);
        }
        else {
            getPackageName();
            getResources().getString(R.string.dev_name);
        }

        // Styles the static "other apps" view shared through MoreAppAd rather than the instance
        // found above.
        MoreAppAd.otherapps.setBackgroundColor(getResources().getColor(R.color.colorHeader));
        MoreAppAd.otherapps.setTextColor(getResources().getColor(R.color.colorWhite));
        MoreAppAd.settextcolor(getResources().getColor(R.color.colorWhite));

        initUI();

        findViewById(R.id.lay_good).setOnClickListener(this);
        findViewById(R.id.lay_bad).setOnClickListener(this);
        findViewById(R.id.lay_excellent).setOnClickListener(this);

        findViewById(R.id.lay_good_Hide).setOnClickListener(this);
        findViewById(R.id.lay_bad_Hide).setOnClickListener(this);
        findViewById(R.id.lay_excellent_Hide).setOnClickListener(this);

        ImageArr[0] = findViewById(R.id.img_b);
        ImageArr[1] = findViewById(R.id.img_g);
        ImageArr[2] = findViewById(R.id.img_e);

        TextArr[0] = findViewById(R.id.txt_b);
        TextArr[1] = findViewById(R.id.txt_g);
        TextArr[2] = findViewById(R.id.txt_e);

        LayArr[0] = findViewById(R.id.lay_UseBad);
        LayArr[1] = findViewById(R.id.lay_UseGood);
        LayArr[2] = findViewById(R.id.lay_UseExcellent);

        findViewById(R.id.lay_TabBad).setOnClickListener(this);
        findViewById(R.id.lay_TabGood).setOnClickListener(this);
        findViewById(R.id.lay_TabExcelent).setOnClickListener(this);

        lay_helpFeedback =  findViewById(R.id.lay_helpFeedback);
        lay_instructions =  findViewById(R.id.lay_instructions);

        // Once the user has used any rating tab, "feedBack" is true and the more-apps area
        // replaces the rating panel on every later visit.
        if(preferences.getBoolean("feedBack",false)){
            lay_helpFeedback.setVisibility(View.GONE);
            findViewById(R.id.moreAppAd_rel).setVisibility(View.VISIBLE);
        }
        else{
            lay_helpFeedback.setVisibility(View.VISIBLE);
            findViewById(R.id.moreAppAd_rel).setVisibility(View.GONE);
        }

    }

    //Initizilize UI
    private void initUI() {
        imageView = findViewById(R.id.image);
        // The "uri" extra is required; only its path part is used, and it is treated as a local
        // file.
        phototUri = Uri.parse(getIntent().getStringExtra("uri"));

        try {
            imageView.setImage(ImageSource.uri(Uri.fromFile(new File(phototUri.getPath()))));
        }catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.picUpImg), Toast.LENGTH_SHORT).show();
            finish();
        }

        activityintent=getIntent().getStringExtra("activity");
        // The unwatermarked bitmap is read from a static field of the editing screen, so it must
        // have been set there before this screen opens.
        withhoutwatermark= AddBackgroundActivity.withoutwatermark_bitmap;
        removewatermark = findViewById(R.id.removewatermark);

        watermark_lay=findViewById(R.id.water_mark_lay);
        indicator_lay=findViewById(R.id.indicator_lay);
        indicator=findViewById(R.id.indicator_arrow);

        shake= AnimationUtils.loadAnimation(this, R.anim.shake_indicator);
        indicator.startAnimation(shake);

        // The "activity" extra must be present because equals is called on it; pictures opened
        // from "Gallery" get no watermark offer.
        if(activityintent.equals("Gallery")){
            findViewById(R.id.water_mark_lay).setVisibility(View.GONE);
            findViewById(R.id.indicator_lay).setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {
        // Ids are matched directly; the back and home ids each pair a button and a text label that
        // behave identically.
        switch (v.getId()){
            case R.id.btn_back:
            case R.id.txt_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.btn_home:
            case R.id.txt_home:
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity and drops the
                // activities above it instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.btn_share:
                // Not cancelable, so it stays up until the worker thread dismisses it, and that
                // dismissal is what triggers the ad shown afterwards.
                final ProgressDialog ringProgressDialog = ProgressDialog.show(ShareImageActivity.this, "", getString(R.string.plzwait), true);
                ringProgressDialog.setCancelable(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            File photoFile = new File(phototUri.getPath());
                            Uri newUri;
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_name));
                            String shareBody = getResources().getString(R.string.sharetext)+ " " + getResources().getString(R.string.app_name) + ". " +
                                               getResources().getString(R.string.sharetext1) + "\n\n";
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody+"https://play.google.com/store/apps/details?id=" + getPackageName());

                            // The authority is the package name plus ".provider", so it must match
                            // the provider declared for the app, or getUriForFile throws and the
                            // catch below only logs.
                            newUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", photoFile);
                            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            // Every app that could take the share intent gets read and write
                            // access to the content URI, since the chooser does not say in advance
                            // which one the user will pick.
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                grantUriPermission(packageName, newUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            shareIntent.putExtra(Intent.EXTRA_STREAM, newUri);
                            startActivity(Intent.createChooser(shareIntent,getString(R.string.shareusing)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Placed after the try/catch so the dialog closes even when building the
                        // share intent fails.
                        ringProgressDialog.dismiss();
                    }
                }).start();

                // The dismiss listener runs after sharing starts: it shows the interstitial if one
                // has loaded, otherwise falls back to the in-house ad library.
                ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(!preferences.getBoolean("isAdsDisabled",false)) {
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            } else if(Ads_init.isLoaded()) {
                                getApplicationContext();
                                getPackageName();
                                getResources().getString(R.string.dev_name);
                            } else {
                                // Neither ad source is ready, so the in-house library is started
                                // with the package name and developer name.
                                new Ads_init(getApplicationContext(),getPackageName(),getResources().getString(R.string.dev_name));
                            }
                        }
                    }
                });

                break;
            case R.id.removewatermark:
                remove_watermork_inapp_dialog();
                break;
            case R.id.btn_more:
                Intent intent_more = new Intent(Intent.ACTION_VIEW);
                intent_more.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
                startActivity(intent_more);
                break;

            // Each rating choice highlights its own face with the "_2" drawable, resets the other
            // two, colours its label and shows only its matching action layout; the hidden and
            // visible variants of a face behave the same.
            case R.id.lay_bad_Hide:
            case R.id.lay_bad:
                lay_instructions.setVisibility(View.GONE);
                ImageArr[0].setBackgroundResource(R.drawable.bad_2) ;
                ImageArr[1].setBackgroundResource(R.drawable.good);
                ImageArr[2].setBackgroundResource(R.drawable.excellent);
                setTextSelected(R.id.txt_b);
                setLayoutSelected(R.id.lay_UseBad);
                break;

            case R.id.lay_good_Hide:
            case R.id.lay_good:
                lay_instructions.setVisibility(View.GONE);
                ImageArr[0].setBackgroundResource(R.drawable.bad) ;
                ImageArr[1].setBackgroundResource(R.drawable.good_2);
                ImageArr[2].setBackgroundResource(R.drawable.excellent);
                setTextSelected(R.id.txt_g);
                setLayoutSelected(R.id.lay_UseGood);

                break;

            case R.id.lay_excellent_Hide:
            case R.id.lay_excellent:
                lay_instructions.setVisibility(View.GONE);
                ImageArr[0].setBackgroundResource(R.drawable.bad) ;
                ImageArr[1].setBackgroundResource(R.drawable.good);
                ImageArr[2].setBackgroundResource(R.drawable.excellent_2);
                setTextSelected(R.id.txt_e);
                setLayoutSelected(R.id.lay_UseExcellent);
                break;

            case R.id.lay_TabBad:
                //send email
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("feedBack",true);
                editor.commit();
                sendEmail();
                break;

            case R.id.lay_TabGood:
                //send email
                editor = preferences.edit();
                editor.putBoolean("feedBack",true);
                editor.commit();
                sendEmail();
                break;

            case R.id.lay_TabExcelent:
                //marketlink
                editor = preferences.edit();
                editor.putBoolean("feedBack",true);
                editor.commit();
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent intent_rate = new Intent(Intent.ACTION_VIEW);
                intent_rate.setData(Uri.parse(url));
                // Started for a result only so that coming back reaches onActivityResult, which
                // swaps the rating panel for the more-apps area.
                startActivityForResult(intent_rate,OPEN_HELP_ACITIVITY);
                break;


        }
    }

    /**
     * Opens a mail app with the recipient, subject and body packed into one mailto URI, and no
     * attachment.
     */
    private void sendEmail() {
        String recipient = "support@mailbox.example";
        String defaultemailSubject = "?cc="+"&subject=";
        String appname = getResources().getString(R.string.app_name);
        String encodedappname_subject = Uri.encode(appname);
        String encodedSubject = defaultemailSubject+encodedappname_subject;
        String email_msg = getResources().getString(R.string.email_msg);
        String encodedBody= Uri.encode(email_msg);
        Intent sendIntent=new Intent(Intent.ACTION_SENDTO);
        // The URI has the form "mailto:" + recipient + "?cc=&subject=" + encoded app name +
        // "&body=" + encoded message; an app name "My App" becomes "My%20App" in the subject.
        String uriText = "mailto:" + recipient + encodedSubject+"&body="+encodedBody;
        sendIntent.setData(Uri.parse(uriText));
        try {
            startActivityForResult(sendIntent,OPEN_HELP_ACITIVITY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ShareImageActivity.this, getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Colours the label whose view id equals id green and every other label white; an id matching
     * none leaves all three white.
     */
    public void  setTextSelected(int id){
        for (int i = 0; i< TextArr.length; i++) {
            if(TextArr[i].getId()==id){
                TextArr[i].setTextColor(ContextCompat.getColor(this, R.color.green1));
            }
            else{
                TextArr[i].setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
        }
    }

    /**
     * Shows the layout whose view id equals id and hides the others, so at most one action layout
     * is visible; an unmatched id hides all three.
     */
    public void  setLayoutSelected(int id){
        for (int i = 0; i< LayArr.length; i++) {
            if(LayArr[i].getId()==id){
                LayArr[i].setVisibility(View.VISIBLE);
            }
            else{
                LayArr[i].setVisibility(View.GONE);
            }
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    //For check internet connection
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    //Dialog for remove watermark
    public void remove_watermork_dialog(){
        // Offers a rewarded video as the free way to remove the watermark; the reward itself
        // arrives later through onRewarded.
        final Dialog dialog = new Dialog(this,android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.setContentView(R.layout.remove_watermark_vidadv_dialog);

        Button no_thanks = dialog.findViewById(R.id.no_thanks);
        no_thanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button watch_ad = dialog.findViewById(R.id.watch_ad);
        watch_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A loaded ad is shown and the flow continues in the rewarded callbacks; otherwise
                // nothing has loaded, and the user is told to check the connection.
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                } else {
                    final Dialog dialog_network = new Dialog(ShareImageActivity.this,android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
                    dialog_network.setContentView(R.layout.exitalert_dialog);
                    dialog_network.setCancelable(true);
                    TextView header = dialog_network.findViewById(R.id.header_text);
                    TextView msg = dialog_network.findViewById(R.id.msg);
                    TextView yes = dialog_network.findViewById(R.id.yes);
                    TextView no = dialog_network.findViewById(R.id.no);
                    Resources res =getResources();
                    header.setText(res.getString(R.string.no_internet));
                    msg.setText(getResources().getString(R.string.check_internet));
                    no.setText(res.getString(R.string.ok));
                    // The two-button alert layout is reused with only the "no" button, relabelled
                    // OK, which just closes it.
                    yes.setVisibility(View.GONE);

                    no.setOnClickListener(new View.OnClickListener() {
                        @RequiresApi(api = Build.VERSION_CODES.M)
                        @Override
                        public void onClick(View v) {
                                dialog_network.dismiss();
                        }
                    });
                    dialog_network.show();
                }
            }
        });
        dialog.show();
    }


    //In App Purchase Dialog
    public void remove_watermork_inapp_dialog(){
        // First offer shown for watermark removal: paid removal, with the video offer as the
        // fallback.
        final Dialog dialog = new Dialog(this,android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.setContentView(R.layout.remove_watermark_inapp_dialog);
        TextView msg = dialog.findViewById(R.id.remove_watermark_msg);
        // The price comes from the "price" preference, with "$0.99" shown when nothing has been
        // stored.
        msg.setText(getResources().getString(R.string.premium_msg1) + " " + preferences.getString("price","$0.99") + " " + getResources().getString(R.string.premium_msg2));

        Button no_thanks = dialog.findViewById(R.id.no_thanks);
        no_thanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining the purchase opens the rewarded-video offer instead of ending the
                // flow.
                remove_watermork_dialog();
                dialog.dismiss();
            }
        });

        Button watch_ad = dialog.findViewById(R.id.watch_ad);
        watch_ad.setText(getResources().getString(R.string.go_premium));
        watch_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the purchase; its result comes back through onActivityResult, which
                // forwards it to myBilling.
                myBilling.purchaseRemoveAds();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    //Save Image without Watermark
    private void saveImage_withoutWatermark() {
        // Runs the file write on a worker thread behind a non-cancelable progress dialog, and
        // reloads the viewer when the dialog is dismissed.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(ShareImageActivity.this, "",
                getString(R.string.plzwait), true);
        ringProgressDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File photoFile = new File(phototUri.getPath());

                    try {
                        // The file is created if it was removed, so the write below has a target.
                        if (!photoFile.exists()) {
                            photoFile.createNewFile();
                        }
                        try (FileOutputStream fos1 = new FileOutputStream(photoFile)) {
                            // PNG is lossless, so the quality value of 10 does not lower image
                            // quality; the bitmap replaces the whole file.
                            withhoutwatermark.compress(Bitmap.CompressFormat.PNG, 10, fos1);
                            fos1.flush();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Keeps the progress dialog up for at least one second after the write.
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                // Reached whether or not the write succeeded; Dialog.dismiss may be called off the
                // UI thread and its listener runs on the dialog's thread.
                ringProgressDialog.dismiss();

            }
        }).start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // Reloads from the same path so the viewer shows the rewritten, unwatermarked
                    // file instead of the image decoded earlier.
                    imageView.setImage(ImageSource.uri(Uri.fromFile(new File(phototUri.getPath()))));
                }catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.picUpImg), Toast.LENGTH_SHORT).show();
                    finish();
                }
                indicator_lay.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to billing first, so purchase results are handled no matter which
        // request code they carry.
        myBilling.onActivityResult(requestCode,resultCode,data);
        // Returning from the email or store intent counts as feedback given and swaps the rating
        // panel for the more-apps area.
        if(requestCode==OPEN_HELP_ACITIVITY) {
            lay_helpFeedback.setVisibility(View.GONE);
            findViewById(R.id.moreAppAd_rel).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {

            if (!preferences.getBoolean("isAdsDisabled", false)) {
                // Only destroyed when it was created, that is, when ads were not disabled.
                mRewardedVideoAd.destroy(this);
            }
            myBilling.onDestroy();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }


        // Outside the try block so the receiver is unregistered even if billing cleanup throws.
        unregisterReceiver(myBroadcast_update);
    }



    @Override
    public void onResume() {
        super.onResume();
        // Ads may have been removed while the screen was paused, so the banner is hidden again on
        // return.
        if(preferences.getBoolean("isAdsDisabled",false)) {
            mAdView.setVisibility(View.GONE);
        }
        if(!preferences.getBoolean("isAdsDisabled",false)) {
            // The rewarded ad must be resumed and paused with the activity; it exists only while
            // ads are enabled.
            mRewardedVideoAd.resume(this);
        }
    }

    @Override
    public void onPause() {
        // Paused before super.onPause, mirroring resume in onResume.
        if(!preferences.getBoolean("isAdsDisabled",false)) {
            mRewardedVideoAd.pause(this);
        }
        super.onPause();
    }

    //Rewarded Video Ad Code
    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A shown rewarded ad cannot be shown again, so a new one is loaded as soon as it closes,
        // ready for the next offer.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Granting the reward rewrites the displayed file without the watermark.
        saveImage_withoutWatermark();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    private void loadRewardedVideoAd() {
        // Loads the video for the rewarded-ad unit; isLoaded in remove_watermork_dialog stays
        // false until this finishes.
        mRewardedVideoAd.loadAd(getResources().getString(R.string.video_ad_unit_id),
                new AdRequest.Builder().build());
    }
}
