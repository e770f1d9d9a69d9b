/*
 * Pairs an error category with a message; each category carries a fixed negative code, which
 * getCode returns, and toString puts the category name before the message.
 */
package com.yahoo.android.yconfig;

public class ConfigManagerError {
    public enum Category {
        IO(-1),
        NOT_VALID_JSON(-2),
        OTHER(-3);

        Category(int code) {
            mCode = code;
        }
        int mCode;
    }
    
    Category category;
    String message;
    
    public ConfigManagerError(Category category, String message) {
        this.category = category;
        this.message = message;
    }
    
    @Override
    public String toString() {
        return "[Error:" + category.name() + "] " + message;
    }

    public int getCode() {
        return category.mCode;
    }
}
