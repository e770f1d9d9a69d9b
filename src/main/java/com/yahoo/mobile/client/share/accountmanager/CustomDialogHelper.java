package com.yahoo.mobile.client.share.accountmanager;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;

/**
 * Fills a caller-supplied Dialog with one of three custom layouts, its text and its button click
 * handlers; no method shows or dismisses the dialog, so the caller does that and the listeners
 * decide what a click does. Every method requests FEATURE_NO_TITLE before setContentView, an order
 * Android requires because window features cannot be requested once content is set. Each also
 * clears the window background so only the layout's own drawing shows. The methods differ in which
 * layout they inflate and whether the title and icon views are shown or hidden.
 */
public class CustomDialogHelper {
    
    /**
     * Uses the one-button layout with the title view set to GONE so it takes no space; the single
     * button gets button1 and onClickListener1.
     */
    public static void generateOneButtonDialog(Dialog dialog, String message, String button1, View.OnClickListener onClickListener1){
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.account_custom_dialog_one_button);
        dialog.findViewById(R.id.account_custom_dialog_title).setVisibility(View.GONE);
        // Removes the window's default background so only what the layout draws is visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView textView = (TextView) dialog.findViewById(R.id.account_custom_dialog_message);
        textView.setText(message);

        Button button = (Button) dialog.findViewById(R.id.account_custom_dialog_button);
        button.setText(button1);
        button.setOnClickListener(onClickListener1);
    }
    
    /**
     * Two-button layout without a title; button one takes button1 and onClickListener1, button two
     * takes button2 and onClickListener2, whatever their labels mean.
     */
    public static void generateTwoButtonDialog(Dialog dialog, String message, String button1, View.OnClickListener onClickListener1,
                                               String button2, View.OnClickListener onClickListener2) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.account_custom_dialog_two_button);
        // GONE removes the title from the layout rather than leaving blank space above the
        // message.
        dialog.findViewById(R.id.account_custom_dialog_title).setVisibility(View.GONE);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView textView = (TextView) dialog.findViewById(R.id.account_custom_dialog_message);
        textView.setText(message);

        Button okButton = (Button) dialog.findViewById(R.id.account_custom_dialog_button_one);
        okButton.setText(button1);
        okButton.setOnClickListener(onClickListener1);

        Button cancelButton = (Button) dialog.findViewById(R.id.account_custom_dialog_button_two);
        cancelButton.setText(button2);
        cancelButton.setOnClickListener(onClickListener2);
    }
    
    /**
     * Same layout as generateOneButtonDialog, but sets the title and makes it VISIBLE explicitly
     * instead of relying on the layout's default.
     */
    public static void generateOneButtonDialogWithTitle(Dialog dialog, String title, String message, String button1, View.OnClickListener onClickListener1){
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.account_custom_dialog_one_button);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.account_custom_dialog_title);
        titleTextView.setText(title);
        titleTextView.setVisibility(View.VISIBLE);
        
        TextView textView = (TextView) dialog.findViewById(R.id.account_custom_dialog_message);
        textView.setText(message);

        Button button = (Button) dialog.findViewById(R.id.account_custom_dialog_button);
        button.setText(button1);
        button.setOnClickListener(onClickListener1);
    }

    /**
     * The message is a CharSequence here, so styled text such as Spanned content keeps its spans
     * in the message view.
     */
    public static void generateTwoButtonDialogWithTitle(Dialog dialog, String title, CharSequence message, String button1, View.OnClickListener onClickListener1,
                                               String button2, View.OnClickListener onClickListener2) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.account_custom_dialog_two_button);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.account_custom_dialog_title);
        titleTextView.setText(title);
        titleTextView.setVisibility(View.VISIBLE);

        TextView textView = (TextView) dialog.findViewById(R.id.account_custom_dialog_message);
        textView.setText(message);

        Button okButton = (Button) dialog.findViewById(R.id.account_custom_dialog_button_one);
        okButton.setText(button1);
        okButton.setOnClickListener(onClickListener1);

        Button cancelButton = (Button) dialog.findViewById(R.id.account_custom_dialog_button_two);
        cancelButton.setText(button2);
        cancelButton.setOnClickListener(onClickListener2);
    }

    /**
     * Shows the icon view with the given drawable and hides the title; a null drawable leaves the
     * icon view visible but empty.
     */
    public static void generateTwoButtonDialogWithIcon(Dialog dialog, Drawable iconDrawable, String message, String button1, View.OnClickListener onClickListener1,
                                               String button2, View.OnClickListener onClickListener2) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.account_custom_dialog_two_button);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView imageView = (ImageView) dialog.findViewById(R.id.account_custom_dialog_icon);
        imageView.setImageDrawable(iconDrawable);
        imageView.setVisibility(View.VISIBLE);

        dialog.findViewById(R.id.account_custom_dialog_title).setVisibility(View.GONE);

        TextView textView = (TextView) dialog.findViewById(R.id.account_custom_dialog_message);
        textView.setText(message);

        Button okButton = (Button) dialog.findViewById(R.id.account_custom_dialog_button_one);
        okButton.setText(button1);
        okButton.setOnClickListener(onClickListener1);

        Button cancelButton = (Button) dialog.findViewById(R.id.account_custom_dialog_button_two);
        cancelButton.setText(button2);
        cancelButton.setOnClickListener(onClickListener2);
    }

    /**
     * Generates a custom dialog with two vertically arranged buttons.
     *
     * @param dialog dialog to populate values in
     * @param title title for the dialog
     * @param description description for the dialog
     * @param button1 label for the first button
     * @param onClickListener1 listener to be applied when the first button is clicked
     * @param button2 label for the second button
     * @param onClickListener2 listener to be applied when the second button is clicked
     */
    public static void generateTwoVerticalButtonDialog(Dialog dialog, String title, CharSequence description,
            String button1, View.OnClickListener onClickListener1, String button2,
            View.OnClickListener onClickListener2) {
        // Uses its own vertical layout with a separate description view; the title's visibility is
        // left as the layout defines it, and a null title simply clears its text.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.account_custom_dialog_two_vertical_button);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.account_custom_dialog_title);
        titleTextView.setText(title);

        TextView descriptionTextView = (TextView) dialog.findViewById(R.id.account_custom_dialog_description);
        descriptionTextView.setText(description);

        Button okButton = (Button) dialog.findViewById(R.id.account_custom_dialog_button_one);
        okButton.setText(button1);
        okButton.setOnClickListener(onClickListener1);

        // The cast to TextView also accepts a Button, since Button extends TextView, and both
        // setText and setOnClickListener are available on it.
        TextView cancelButton = (TextView) dialog.findViewById(R.id.account_custom_dialog_button_two);
        cancelButton.setText(button2);
        cancelButton.setOnClickListener(onClickListener2);
    }
}
