/*
 * These tests cover ShareImageActivity: the preview load, the share chooser, the rating row, going
 * home and buying removal of the watermark. The setup runs before each test. It stores an
 * all-green image as AddBackgroundActivity.withoutwatermark_bitmap and writes a green and black
 * saved picture. It then opens the screen on that picture. After each test, InAppBillingService's
 * test state is cleared so that one test's purchase never leaks into the next. Purchases go
 * through the helper buyThroughTheStore, which relays PurchaseActivity's result back to the share
 * screen.
 */
package com.dravatra.camerapicture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private File saved;
    private ShareImageActivity activity;
    private SharedPreferences preferences;

    @Before
    public void openSavedPicture() throws Exception {
        // The all-green image is what a successful purchase writes over the saved file.
        AddBackgroundActivity.withoutwatermark_bitmap = Fixtures.twoColours(120, 90, Color.GREEN, Color.GREEN);
        // The right half is black, so green at (110, 45) later shows the file was rewritten.
        saved = Fixtures.jpeg("DCIM/Background Eraser/Photo_1.jpg", Fixtures.twoColours(120, 90, Color.GREEN, Color.BLACK));
        activity = open();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    }

    private ShareImageActivity open() {
        // The extras name the calling screen and the saved file's path.
        Intent intent = new Intent().putExtra("activity", "AddBackground").putExtra("uri", saved.getPath());
        return Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
    }

    @After
    public void closeStore() {
        InAppBillingService.clearForTest();
    }

    @Test
    public void pictureIsSharedRatedAndTheAppReturnsHome() throws Exception {
        SubsamplingScaleImageView image = activity.findViewById(R.id.image);
        // The view starts loading its source when it is first drawn.
        android.graphics.Canvas screen = new android.graphics.Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
        // Draws on each poll, since the view starts loading only when drawn, until its source is
        // ready.
        Fixtures.await(() -> {
            image.draw(screen);
            return image.isReady();
        });
        // Source size is the saved picture's full 120 by 90.
        assertEquals(120, image.getSWidth());
        assertEquals(90, image.getSHeight());

        activity.findViewById(R.id.btn_share).performClick();
        Intent[] chooser = new Intent[1];
        // Polls for the chooser, whose EXTRA_INTENT is the ACTION_SEND intent.
        Fixtures.await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri from the app's provider, ending with the saved file's name.
        assertEquals("com.dravatra.camerapicture.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("Photo_1.jpg"));

        // Tapping the good rating swaps in the good_2 image and turns its text green1. The bad
        // text is white, and only the good section is shown.
        activity.findViewById(R.id.lay_good).performClick();
        int good2 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.good_2).getPixel(24, 24);
        assertEquals(good2, ((BitmapDrawable) activity.findViewById(R.id.img_g).getBackground()).getBitmap().getPixel(24, 24));
        assertEquals(activity.getResources().getColor(R.color.green1), ((TextView) activity.findViewById(R.id.txt_g)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.colorWhite), ((TextView) activity.findViewById(R.id.txt_b)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_UseGood).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lay_UseBad).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lay_UseExcellent).getVisibility());

        // The excellent tab opens the store listing for this package and records feedBack as true.
        activity.findViewById(R.id.lay_TabExcelent).performClick();
        Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.dravatra.camerapicture"));
        assertTrue(preferences.getBoolean("feedBack", false));
        // After returning from the store the feedback panel is gone and the more-apps ad shows.
        // Reopening keeps the panel hidden because of the stored preference.
        shadowOf(activity).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, activity.findViewById(R.id.lay_helpFeedback).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moreAppAd_rel).getVisibility());
        assertEquals(View.GONE, open().findViewById(R.id.lay_helpFeedback).getVisibility());

        // Home starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
        activity.findViewById(R.id.txt_home).performClick();
        Intent home = Fixtures.nextStarted(activity);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    /** Taps remove watermark, then Go premium, and hands the store's answer back. */
    private void buyThroughTheStore() {
        activity.findViewById(R.id.removewatermark).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_ad).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Runs the purchase screen on the buy intent and passes its result code and data back to
        // the share screen.
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, buy).setup().get();
        shadowOf(activity).receiveResult(buy, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    @Test
    public void watermarkStaysUnpaidAndGoesWhenBought() throws Exception {
        activity.findViewById(R.id.removewatermark).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        // The offer text places the price between the two premium messages.
        assertEquals(activity.getString(R.string.premium_msg1) + " $0.99 " + activity.getString(R.string.premium_msg2),
                ((TextView) offer.findViewById(R.id.remove_watermark_msg)).getText().toString());
        assertEquals(activity.getString(R.string.go_premium), ((TextView) offer.findViewById(R.id.watch_ad)).getText().toString());
        // After No thanks, a watch_ad button on the next dialog leads to a dialog whose header
        // reads no_internet.
        offer.findViewById(R.id.no_thanks).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_ad).performClick();
        TextView header = ShadowDialog.getLatestDialog().findViewById(R.id.header_text);
        assertEquals(activity.getString(R.string.no_internet), header.getText().toString());

        buyThroughTheStore();
        // A condition that is always true simply runs the looper once.
        Fixtures.await(() -> true);
        // With nothing marked as owned, the purchase leaves ads enabled and the watermark shown.
        assertFalse(preferences.getBoolean("isAdsDisabled", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.water_mark_lay).getVisibility());

        // Marking the item owned makes the next purchase succeed. The test waits until the
        // indicator hides and the latest dialog closes.
        InAppBillingService.markOwnedForTest(MyBilling.SKU_REMOVE_ADS);
        buyThroughTheStore();
        Fixtures.await(() -> activity.findViewById(R.id.indicator_lay).getVisibility() == View.GONE
                && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(preferences.getBoolean("isAdsDisabled", false));
        assertEquals(View.GONE, activity.findViewById(R.id.water_mark_lay).getVisibility());
        Bitmap rewritten = BitmapFactory.decodeFile(saved.getPath());
        // The saved file now holds the green image without the watermark.
        assertTrue(Fixtures.isNear(rewritten.getPixel(110, 45), Color.GREEN));
    }

    @Test
    public void ownedPurchaseHidesTheWatermarkOffersOnOpening() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.water_mark_lay).getVisibility());
        // An owned purchase is found when the screen opens. The screen sets isAdsDisabled and
        // hides both the watermark and the indicator.
        InAppBillingService.markOwnedForTest(MyBilling.SKU_REMOVE_ADS);
        ShareImageActivity reopened = open();
        assertTrue(preferences.getBoolean("isAdsDisabled", false));
        assertEquals(View.GONE, reopened.findViewById(R.id.water_mark_lay).getVisibility());
        assertEquals(View.GONE, reopened.findViewById(R.id.indicator_lay).getVisibility());
    }
}
