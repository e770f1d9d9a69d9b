package com.yahoo.presto.utils;

/**
 * How a contact's name is shown.
 */
public final class PrestoContactUtils {

    private PrestoContactUtils() {
    }

    /**
     * "First Last", or whichever part there is; "" without either.
     */
    public static String contactName(String firstName, String lastName) {
        StringBuilder name = new StringBuilder();
        // Blank parts count as missing, and outer spaces are trimmed. For example, (" Ann ", "  ")
        // gives "Ann".
        if (firstName != null && !firstName.trim().isEmpty()) {
            name.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName.trim());
        }
        return name.toString();
    }

    /**
     * The upper-case first letters of the first and last names, e.g. "JD"; "" without either.
     */
    public static String contactInitials(String firstName, String lastName) {
        StringBuilder initials = new StringBuilder();
        if (firstName != null && !firstName.trim().isEmpty()) {
            // Code points keep a character outside the BMP whole instead of taking half a
            // surrogate pair.
            initials.appendCodePoint(Character.toUpperCase(firstName.trim().codePointAt(0)));
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            initials.appendCodePoint(Character.toUpperCase(lastName.trim().codePointAt(0)));
        }
        return initials.toString();
    }
}
