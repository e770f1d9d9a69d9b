package com.yahoo.mobile.client.android.libs.yapps;

public final class R {
    public static final class bool {
        public static final int ENABLE_CIPHER = 2131558413;
        public static final int FILE_LOGGING_ENABLED = 2131558423;
    }

    public static final class id {
        public static final int HeaderRoot = 2131755518;
        public static final int headerImage = 2131755525;
        public static final int headerImageLeft = 2131755521;
        public static final int headerSubTitle = 2131755524;
        public static final int headerTitle = 2131755523;
        public static final int leftCancelButton = 2131755520;
        public static final int leftNavButton = 2131755519;
        public static final int rightCancelButton = 2131755528;
        public static final int rightNavButton = 2131755527;
        public static final int spinner = 2131755526;
        public static final int titleSubtitle = 2131755522;
    }

    public static final class integer {
        public static final int DEBUG_LEVEL = 2131492870;
        public static final int LOG_FILE_MAX_SIZE = 2131492871;
    }
}
