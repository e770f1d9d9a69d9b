package com.yahoo.mobile.client.share.telemetry;

public final class R {

    public static final class bool {
        public static final int ENABLE_TELEMETRY = 2131558420;

        public static final int ENABLE_CIPHER = 2131558413;

        /**
         * Enable file logging.
         */
        public static final int FILE_LOGGING_ENABLED = 2131558423;

        public static final int abc_action_bar_embed_tabs = 2131558401;

        public static final int abc_config_actionMenuItemAllCaps = 2131558434;
        public static final int abc_config_closeDialogWhenTouchOutside = 2131558435;
        public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 2131558436;
    }
}
