package com.yahoo.presto.theme;

/**
 * Theme is the most basic "atomic" part in Presto appearance framework.
 * It specifies the colors and images that will make up the Presto UI for a particular developer and bot
 */
public class Theme {

    /**
     * Theme configuration specific to a messaging screen
     */
    public static class MessageScreen {
        /**
         * This field is mutable and is never set by ThemeParser.
         */
        public Integer botGradientImageResourceId;
        /**
         * The colours are null when the theme JSON leaves them out.
         */
        public final Integer botBackgroundColor;
        public final Integer botForegroundColor;
        /**
         * Holds a drawable resource name taken from the gradient map, or null when the theme id
         * has no entry.
         */
        public final String botGradientImage;

        public MessageScreen(Integer botBackgroundColor,
                             Integer botForegroundColor,
                             String botGradientImage) {
            this.botBackgroundColor = botBackgroundColor;
            this.botForegroundColor = botForegroundColor;
            this.botGradientImage = botGradientImage;
        }
    }

    /**
     * Theme id, used to refer to a theme entry in various data structures
     */
    private final String id;

    /**
     * Messaging screen theme configuration object.
     */
    private MessageScreen messageScreen;

    public Theme(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public MessageScreen getMessageScreen() {
        return messageScreen;
    }

    /**
     * Protected so that only this package and subclasses can attach a screen; a theme built
     * without it returns null from getMessageScreen.
     */
    protected Theme setMessageScreen(MessageScreen newMessageScreen) {
        this.messageScreen = newMessageScreen;
        return this;
    }
}
