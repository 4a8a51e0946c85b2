package com.seltatra.hider.app.info;

public final class AppStrings {

    /**
     * Private constructor: this class only holds constants and is never instantiated.
     */
    private AppStrings() {

    }

    /**
     * String resource ids of the app
     */
    public static final class StringIds {
        private StringIds() {

        }

        public static final int app_name = 2131624003;
    }
}
