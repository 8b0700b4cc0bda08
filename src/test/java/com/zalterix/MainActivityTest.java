/*
 * Drives the main screen through its visible controls and checks what each one shows, starts or
 * stores. started() pops the next intent the app recorded, so the assertions follow the order of
 * the clicks. Dialogs are found as the latest alert and confirmed through their positive button.
 * The rating card's visibility depends on timestamps and counters in the "app_preference" store,
 * which cardShown() writes before each start.
 */
package com.zalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zalterix.valentine.red.theme.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class MainActivityTest extends AppTest {
    /**
     * The same store the app reads and writes, so tests can seed values and check what the app
     * saved.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("app_preference", Context.MODE_PRIVATE);

    private static String text(View header, int id) {
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static AlertDialog dialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once if the latest dialog is not the expected one, before any button is
        // pressed.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted, such as a retried load or a started intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity loaded() throws Exception {
        serve(catalogue());
        MainActivity activity = start();
        // Four rows means the header plus the three themes from the catalogue file.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 4);
        return activity;
    }

    @Test
    public void startShowsHeaderAndHidesViewer() {
        MainActivity activity = start();
        assertTrue(item(activity, 0).findViewById(R.id.header_promo).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.fullscreen).getVisibility());
    }

    @Test
    public void headerShowsDownloadsRatingAndApplyMarkedAd() throws Exception {
        MainActivity activity = start();
        // No catalogue is served, so the values checked below are the ones the header shows before
        // any catalogue data arrives.
        waitFor(() -> item(activity, 1) instanceof TextView);
        View header = item(activity, 0);
        assertEquals("500+", text(header, R.id.tv_downloads));
        assertEquals("4.8", text(header, R.id.tv_rating));
        assertEquals(activity.getString(R.string.ad), text(header, R.id.adtext));
        assertEquals("Apply(Ad)", text(header, R.id.btn_apply));
        assertEquals(View.GONE, header.findViewById(R.id.header_bottom).getVisibility());
    }

    @Test
    public void screenshotOpensViewerAtItsScreenAndBackCloses() throws Exception {
        MainActivity activity = start();
        View viewer = activity.findViewById(R.id.fullscreen);
        ViewPager pager = activity.findViewById(R.id.pager_screen);
        RecyclerView screens = item(activity, 0).findViewById(R.id.header_recycler_screens);

        // Position 2 is the third screenshot; the viewer opens on the same page of the pager.
        item(screens, 2).performClick();
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(View.GONE, viewer.getVisibility());

        item(activity, 0).findViewById(R.id.header_promo).performClick();
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals(2, pager.getCurrentItem());
        // Back closes the open viewer and leaves the activity running.
        activity.onBackPressed();
        assertEquals(View.GONE, viewer.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void applyBeforeCatalogueOffersRetry() throws Exception {
        MainActivity activity = start();
        waitFor(() -> item(activity, 1) instanceof TextView);
        // Offline with no catalogue loaded, Apply shows the no-internet dialog. Pressing its
        // button after going online loads the catalogue, which fills LAUNCHER_PACKAGE.
        online(false);
        item(activity, 0).findViewById(R.id.btn_apply).performClick();
        AlertDialog noInternet = dialog(activity.getString(R.string.nointernet_title));

        online(true);
        serve(catalogue());
        press(noInternet);
        waitFor(() -> !Loader.LAUNCHER_PACKAGE.isEmpty());

        // Clearing the field makes the app treat the launcher as unknown again, now while online,
        // so the error dialog appears and its button loads again. No intent is started on either
        // path.
        Loader.LAUNCHER_PACKAGE = "";
        item(activity, 0).findViewById(R.id.btn_apply).performClick();
        press(dialog(activity.getString(R.string.error_title)));
        waitFor(() -> !Loader.LAUNCHER_PACKAGE.isEmpty());
        assertNull(started());
    }

    @Test
    public void applyStartsLauncherOrOffersItsStorePage() throws Exception {
        MainActivity activity = loaded();
        // With checks on, starting an intent that resolves to no activity fails. Apply therefore
        // gives the launcher dialog instead of an intent.
        shadowOf(app).checkActivities(true);
        item(activity, 0).findViewById(R.id.btn_apply).performClick();
        AlertDialog noLauncher = dialog(activity.getString(R.string.launcher_title) + "(Ad)");
        assertFalse(activity.isFinishing());
        // Checks are turned off so that the store-page intent is recorded even though nothing
        // handles it.
        shadowOf(app).checkActivities(false);
        press(noLauncher);
        assertEquals("market://details?id=com.example.launcher", started().getDataString());

        // Now the launcher intent starts. It names the launcher's apply activity and carries this
        // app's package; the app then stores last_applied and finishes.
        item(activity, 0).findViewById(R.id.btn_apply).performClick();
        Intent apply = started();
        assertEquals("com.example.launcher", apply.getComponent().getPackageName());
        assertEquals("com.example.launcher.ApplyThemeActivity", apply.getComponent().getClassName());
        assertEquals(activity.getPackageName(), apply.getStringExtra("package"));
        assertTrue(preferences.getLong("last_applied", 0) > 0);
        assertTrue(activity.isFinishing());
    }

    private static View card(MainActivity activity) {
        return item(activity, 0).findViewById(R.id.card_rating);
    }

    private static void rate(MainActivity activity, int stars) {
        RatingBar bar = item(activity, 0).findViewById(R.id.rating_bar);
        Button submit = item(activity, 0).findViewById(R.id.btn_submit);
        // Submit stays disabled until the bar has a rating.
        assertFalse(submit.isEnabled());
        // Each right-key press moves the bar up one key step.
        for (int i = 0; i < stars; i++)
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(submit.isEnabled());
        submit.performClick();
    }

    @Test
    public void ratingCardSendsFeedbackOrOpensStoreAndLaterHidesIt() throws Exception {
        // A recent apply makes the card visible on the first start.
        preferences.edit().putLong("last_applied", System.currentTimeMillis()).apply();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, card(activity).getVisibility());
        // Three stars send feedback through an email chooser (type message/rfc822). Four stars
        // open this app's store page and record a rating. Either way the card hides.
        rate(activity, 3);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        waitFor(() -> card(activity).getVisibility() == View.GONE);

        MainActivity again = start();
        rate(again, 4);
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
        assertEquals(1, preferences.getInt("rated_count", 0));
        assertTrue(preferences.getLong("last_rate_time", 0) > 0);
        waitFor(() -> card(again).getVisibility() == View.GONE);

        // Each start() makes a new activity over the same preferences, so counters add up across
        // the three.
        MainActivity third = start();
        item(third, 0).findViewById(R.id.btn_later).performClick();
        waitFor(() -> card(third).getVisibility() == View.GONE);
        assertEquals(1, preferences.getInt("dismiss_rate_count", 0));
    }

    /**
     * Arguments are ages in milliseconds before now. An applied age of 0 stores 0, meaning never
     * applied. rated_count is always seeded as 1.
     */
    private boolean cardShown(long applied, long launched, int asked, long rated, int dismissed) {
        long now = System.currentTimeMillis();
        preferences.edit().clear()
                .putLong("last_applied", applied == 0 ? 0 : now - applied)
                .putLong("last_app_launch", now - launched)
                .putInt("asked_count", asked)
                .putInt("rated_count", 1)
                .putLong("last_rate_time", now - rated)
                .putInt("dismiss_rate_count", dismissed)
                .apply();
        return card(start()).getVisibility() == View.VISIBLE;
    }

    @Test
    public void ratingCardRules() {
        long hour = 3600000L;
        // Worked cases with hour = 3600000 ms. Applied 1 h ago and launched 2 h ago shows the
        // card, because it was applied after the last launch. With asked_count 0 the card shows
        // and the count becomes 1. Applied 2 h, launched 1 h, asked, rated 1 h ago and dismissed
        // once hides it. Each check that follows relaxes one of these: launched 13 h ago, rated 25
        // h ago, or never dismissed, and any one of them shows the card again.
        assertFalse("never applied", cardShown(0, hour, 0, hour, 0));
        assertTrue("applied since the last launch", cardShown(hour, 2 * hour, 1, hour, 1));
        assertTrue("never asked", cardShown(2 * hour, hour, 0, hour, 1));
        assertEquals(1, preferences.getInt("asked_count", 0));
        assertFalse("asked, rated and dismissed lately", cardShown(2 * hour, hour, 1, hour, 1));
        assertTrue("away longer than 12 h a time asked", cardShown(20 * hour, 13 * hour, 1, hour, 1));
        assertTrue("rated longer than a day a rating ago", cardShown(2 * hour, hour, 1, 25 * hour, 1));
        assertTrue("never dismissed", cardShown(2 * hour, hour, 1, hour, 0));
    }

    @Test
    public void optionsMenuUninstallsRatesShowsPolicyAndShares() {
        MainActivity activity = start();
        // The overflow button opens a PopupMenu. Its click listener is called directly with each
        // item, and each call records one intent.
        item(activity, 0).findViewById(R.id.btn_overlay).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.menu_delete));
        Intent delete = started();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.menu_rate));
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.menu_policy));
        assertEquals("http://policy.example/privacy-policy.html", started().getDataString());
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.menu_share));
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share chooser wraps a text that starts with the share message formatted with the app
        // name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                activity.getString(R.string.share_message_text, activity.getString(R.string.app_name))));
    }

    @Test
    public void themeCardOpensStorePageOrDownloadLink() throws Exception {
        MainActivity activity = loaded();
        // Row 1 is the first theme. With checks off, its click records the store page for its
        // package.
        item(activity, 1).performClick();
        assertEquals("market://details?id=com.example.theme.forest", started().getDataString());

        String link = "https://127.0.0.1:8765/apk/forest.apk";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Once a browser resolves the theme's download link and checks are on, the same click
        // records that link instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        shadowOf(app).checkActivities(true);
        item(activity, 1).performClick();
        assertEquals(link, started().getDataString());
    }
}
