package com.samsung.context.sdk.samsunganalytics;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name =2131361836;

        private string() {}
    }
}
