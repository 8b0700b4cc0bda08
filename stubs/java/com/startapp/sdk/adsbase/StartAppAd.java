// Stand-in for the StartApp ad SDK, which no registry here serves: it shows no splash and no ads.
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.os.Bundle;

import com.startapp.sdk.ads.splash.SplashConfig;

public class StartAppAd {
    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig splashConfig) {
    }
}
