/*
 * Abstract main screen whose subclass supplies the ad SDK app id through getId. onCreate starts
 * the ad SDK and its splash, builds the grid around Adapter and prepares a hidden full-screen
 * ViewPager over the same screenshot list. A private preferences file stores launch, apply and
 * rating timestamps and counters, from which initPref decides whether the header shows the rating
 * card. feedback, hideRate and goToRate clear shouldRate and redraw row 0, while onApply hands off
 * to the launcher package and activity named in Loader.
 */
package com.zalterix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.startapp.sdk.ads.splash.SplashConfig;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

public abstract class BaseActivity extends Activity{
    /**
     * Smallest scale an incoming page shrinks to in the full-screen pager.
     */
    private static final float MIN_SCALE = 0.75f;

    private View fullScreen;
    private Adapter mAdapter;
    private SharedPreferences preferences;
    private ViewPager mViewPager;
    /**
     * Read by the header through shouldShowRating; initPref sets it before the adapter is created.
     */
    private boolean shouldRate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ad SDK is initialized before super.onCreate and before its splash is requested.
        StartAppSDK.init(this, getId(), true);
        super.onCreate(savedInstanceState);
        SplashConfig splashConfig = SplashConfig.getDefaultSplashConfig();
        // Uses a custom splash layout with a user-defined theme, locked to portrait.
        splashConfig.setCustomScreen(R.layout.layout).setTheme(SplashConfig.Theme.USER_DEFINED).setOrientation(SplashConfig.Orientation.PORTRAIT);
        StartAppAd.showSplash(this, savedInstanceState, splashConfig);

        setContentView(R.layout.activity_main);

        // Must run before the adapter below binds its header, which reads shouldRate.
        initPref();

        fullScreen = findViewById(R.id.fullscreen);
        mViewPager = findViewById(R.id.pager_screen);
        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setAlpha(1);
        // Slides the grid up from one full height of its own below into place. It starts after a 3
        // s delay and lasts 1 s, and setFillAfter keeps the final position.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(1000);
        animation.setStartOffset(3000L);
        animation.setFillAfter(true);
        mRecyclerView.startAnimation(animation);

        mAdapter = new Adapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setHasFixedSize(true);
        // The header and placeholder rows span both columns; only item cells take one.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getItemViewType(position) == Adapter.TYPE_ITEM ? 1 : 2;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        findViewById(R.id.btn_back).setOnClickListener(v -> hideFullscreen());

        // Every property is reset on each call so values from an earlier position don't linger on
        // the page. Pages at -1 or below and at 1 or above are made transparent.
        mViewPager.setPageTransformer(true, (page, position) -> {
            page.setRotationX(0);
            page.setRotationY(0);
            page.setRotation(0);
            page.setScaleX(1);
            page.setScaleY(1);
            page.setPivotX(0);
            page.setPivotY(0);
            page.setTranslationY(0);
            page.setTranslationX(0);
            page.setAlpha(position <= -1 || position >= 1 ? 0 : 1);
            // The current page and pages to its left slide normally; only the incoming page on the
            // right is transformed.
            if (position <= 0) {
                page.setTranslationX(0);
                page.setScaleX(1);
                page.setScaleY(1);
            } else if (position <= 1) {
                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                page.setAlpha(1 - position);
                page.setPivotY(page.getHeight() * 0.5f);
                page.setTranslationX(page.getWidth() * -position);
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
            }
        });
        mViewPager.setAdapter(new Pager());
        // Keeps every screenshot page alive, five with the current list, so switching pages never
        // reloads images.
        mViewPager.setOffscreenPageLimit(Adapter.ScreenAdapter.screens.size());
    }

    /**
     * A never-applied theme (last_applied 0) never asks for a rating. The first launch after an
     * apply, or having never asked, always asks. Otherwise it asks when the time since the last
     * launch exceeds 12 h per previous ask, or the time since the last rating exceeds 24 h per
     * rating, or the time since the last launch exceeds 24 h per dismissal. A zero counter makes
     * its term true as soon as any time has passed, e.g. rated_count 0 keeps the card showing.
     */
    private void initPref() {
        preferences = getSharedPreferences("app_preference", MODE_PRIVATE);
        long lastAppliedTime = preferences.getLong("last_applied", 0);
        long lastAppLaunch = preferences.getLong("last_app_launch", 0);
        long lastRateTime = preferences.getLong("last_rate_time", 0);
        int askedCount = preferences.getInt("asked_count", 0);
        int timesRated = preferences.getInt("rated_count", 0);
        int dismissCount = preferences.getInt("dismiss_rate_count", 0);

        if (lastAppliedTime > 0) {
            if (lastAppLaunch < lastAppliedTime || askedCount == 0) {
                shouldRate = true;
            } else {
                long lastRatedTimeDiff = System.currentTimeMillis() - lastRateTime;
                long lastLoadTimeDiff = System.currentTimeMillis() - lastAppLaunch;
                shouldRate = askedCount * 12 * 3600000L < lastLoadTimeDiff ||
                        timesRated * 24 * 3600000L < lastRatedTimeDiff ||
                        dismissCount * 24 * 3600000L < lastLoadTimeDiff;
            }
        } else {
            shouldRate = false;
        }
        // Stored after the comparison so the next launch measures against this one; asked_count
        // grows only when the card will actually show.
        preferences.edit().putLong("last_app_launch", System.currentTimeMillis()).apply();
        if (shouldRate) preferences.edit().putInt("asked_count", askedCount + 1).apply();
    }

    /**
     * Hides the card for this session, redraws the header and opens an email chooser; any failure
     * to launch it is ignored.
     */
    void feedback() {
        shouldRate = false;
        mAdapter.notifyItemChanged(0);
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            String emailId = "feedback@app.example";
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reg:" + getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, "Send Feedback:"));
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Each dismissal raises dismiss_rate_count, which lengthens initPref's 24 h-per-dismissal
     * wait.
     */
    public void hideRate() {
        shouldRate = false;
        mAdapter.notifyItemChanged(0);
        preferences.edit().putInt("dismiss_rate_count", preferences.getInt("dismiss_rate_count", 0) + 1).apply();
    }

    boolean shouldShowRating() {
        return shouldRate;
    }

    /**
     * Also reached from the options menu when the card is already hidden, so the header is redrawn
     * only if it was showing. The rating count and time are always recorded, and the store app is
     * tried before the web page.
     */
    void goToRate() {
        if (shouldRate) {
            shouldRate = false;
            mAdapter.notifyItemChanged(0);
        }

        preferences
                .edit()
                .putInt("rated_count", preferences.getInt("rated_count", 0) + 1)
                .putLong("last_rate_time", System.currentTimeMillis())
                .apply();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    void onApply() {
        // Empty names mean Loader has not provided the launcher details yet. Both dialogs offer a
        // retry through mAdapter.load, and which one appears depends on connectivity.
        if (Loader.LAUNCHER_PACKAGE.isEmpty() || Loader.APPLY_CLASS.isEmpty()) {
            if (Loader.isOnline(getApplicationContext())) {
                packageNotLoaded();
            } else {
                needInternetAlert();
            }
            return;
        }
        // On Android 11 (R) and later the install check is skipped and the launch is attempted
        // directly, so a missing launcher shows up as the exception below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || Loader.isInstalled(this, Loader.LAUNCHER_PACKAGE)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName(Loader.LAUNCHER_PACKAGE, Loader.APPLY_CLASS);
                // Passes this app's package name to the launcher activity under the "package"
                // extra.
                intent.putExtra("package", getPackageName());
                startActivity(intent);
                // last_applied is written only after startActivity succeeds; initPref needs it
                // before it will ever ask for a rating.
                preferences.edit()
                        .putLong("last_applied", System.currentTimeMillis())
                        .apply();
                finish();
            } catch (Exception e) {
                noLauncherAlert();
            }
        } else {
            noLauncherAlert();
        }
    }

    /**
     * Offers the launcher's store page, trying the store app first and then the web page.
     */
    private void noLauncherAlert() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BaseActivity.this);
        alertBuilder.setTitle(getString(R.string.launcher_title) + "(Ad)");
        alertBuilder.setMessage(R.string.launcher_message);
        alertBuilder.setPositiveButton(R.string.yes_button, (dialog, which) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Loader.LAUNCHER_PACKAGE)));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Loader.LAUNCHER_PACKAGE)));
            }
        });
        alertBuilder.setNegativeButton(R.string.no_button, null);
        try {
            // Shown through runOnUiThread, and any failure to show it is ignored.
            runOnUiThread(() -> alertBuilder.create().show());
        } catch (Exception e) {
            //ignore
        }
    }

    private void needInternetAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseActivity.this);
        alertDialogBuilder.setTitle(R.string.nointernet_title);
        alertDialogBuilder.setMessage(R.string.nointernet_message);
        // Retry reloads the grid's data, which is where the launcher details come from.
        alertDialogBuilder.setPositiveButton(R.string.retry_button, (dialog, which) -> mAdapter.load(getApplicationContext()));
        alertDialogBuilder.setNegativeButton(R.string.cancel_button, null);
        try {
            runOnUiThread(() -> alertDialogBuilder.create().show());
        } catch (Exception e) {
            //ignore
        }
    }

    private void packageNotLoaded() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BaseActivity.this);
        alertBuilder.setTitle(R.string.error_title);
        alertBuilder.setMessage(R.string.error_message);
        alertBuilder.setPositiveButton(R.string.retry_button, (dialog, which) -> mAdapter.load(getApplicationContext()));
        alertBuilder.setNegativeButton(R.string.cancel_button, null);
        try {
            runOnUiThread(() -> alertBuilder.create().show());
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Handles the overflow menu: uninstalling this app, rating, opening the privacy policy page
     * and sharing a text with the store link. Each item returns true; unknown ids return false.
     */
    public void showOptions(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.menu_delete: {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                case R.id.menu_rate: {
                    goToRate();
                    return true;
                }
                case R.id.menu_policy: {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/privacy-policy.html")));
                    } catch (Exception e) {
                        //ignore
                    }
                    return true;
                }
                case R.id.menu_share: {
                    try {
                        String shareMessage = getResources().getString(R.string.share_message_text, getResources().getString(R.string.app_name)) +
                                "\nDownload from https://play.google.com/store/apps/details?id=" + getPackageName();
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.intent_share_via)));
                    } catch (Exception e) {
                        //ignore
                    }
                    return true;
                }
                default:
                    return false;
            }
        });
        popupMenu.show();
    }

    public abstract String getId();

    @Override
    public void onBackPressed() {
        // Back closes the full-screen preview first and leaves the activity only when it is
        // already hidden.
        if (fullScreen.getVisibility() == View.VISIBLE) hideFullscreen();
        else super.onBackPressed();
    }

    public void hideFullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        fullScreen.setVisibility(View.GONE);
    }

    /**
     * -1 comes from the promo image and keeps the pager's current page; setCurrentItem with false
     * jumps without a scroll animation.
     */
    public void openFullScreen(int position) {
        if (position == -1) position = mViewPager.getCurrentItem();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        mViewPager.setCurrentItem(position, false);
        fullScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Pages come from the same static screenshot list as the header strip, so an index passed to
     * openFullScreen lands on the same image.
     */
    private static class Pager extends PagerAdapter {
        @Override
        public int getCount() {
            return Adapter.ScreenAdapter.screens.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_screen_full, container, false);
            // The inflated view itself is returned as the page key, which is why isViewFromObject
            // compares identity and destroyItem casts the key back to a View.
            container.addView(view);
            ImageView iv = view.findViewById(R.id.iv_screen);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String uri = "file:///android_asset/" + Adapter.ScreenAdapter.screens.get(position);
            Picasso.get().load(uri).into(iv);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
