package com.startapp.startappsdk;

public final class R {

    private R() {
    }

    public static final class integer {

        private integer() {
        }

        public static final int com_startapp_sdk_aar = 2131230722;
    }
}
