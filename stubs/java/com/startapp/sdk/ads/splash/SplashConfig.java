// Stand-in for the StartApp ad SDK's splash settings, which no registry here serves: there is no splash to set.
package com.startapp.sdk.ads.splash;

public class SplashConfig {
    public enum Theme { USER_DEFINED }

    public enum Orientation { PORTRAIT }

    public static SplashConfig getDefaultSplashConfig() {
        return new SplashConfig();
    }

    public SplashConfig setCustomScreen(int layout) {
        return this;
    }

    public SplashConfig setTheme(Theme theme) {
        return this;
    }

    public SplashConfig setOrientation(Orientation orientation) {
        return this;
    }
}
