/*
 * Shows each of four dialog fragments from a HostActivity, then reads the resulting AlertDialog's
 * title, message, buttons or list and presses them, checking what the activity heard. Arguments
 * are Bundles keyed by strings such as "argsTitle" and "argsChoiceItems". show sets them, shows
 * the fragment through the support fragment manager and runs the main looper, so the dialog exists
 * before getDialog is called. press first checks a button's label, then clicks it and runs the
 * looper again, so callbacks and dismissal happen before the assertions. HostActivity.heard is the
 * record all tests compare against, one entry per callback in call order.
 */
package com.yahoo.widget.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The four generic dialogs, shown by an activity that hears their buttons: each shows its
 * arguments and tells the activity which button or item was chosen, then closes.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericDialogsTest {

    /** An activity that shows the dialogs and hears every one of them. */
    public static class HostActivity extends FragmentActivity implements
            GenericNotificationDialogFragment.NotificationDialogActionListener,
            GenericConfirmationDialogFragment.ConfirmationDialogWithDismissListener,
            GenericConfirmationWithNeutralButtonDialogFragment.ConfirmationWithNeutralButtonDialogActionListener,
            GenericItemsPickerDialogFragment.ItemsPickedListener {

        /**
         * Each callback appends one entry; onItemPicked appends the index, for example "item 2".
         */
        final List<String> heard = new ArrayList<String>();

        @Override
        public void onOk() {
            heard.add("ok");
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }

        @Override
        public void onDismiss() {
            heard.add("dismiss");
        }

        @Override
        public void onNeutral() {
            heard.add("neutral");
        }

        @Override
        public void onItemPicked(int which) {
            heard.add("item " + which);
        }
    }

    /**
     * Rebuilt by setUp before every test, so heard starts empty in each.
     */
    private HostActivity mHost;

    @Before
    public void setUp() {
        mHost = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @Test
    public void notificationShowsItsTextAndReportsOk() {
        AlertDialog dialog = show(new GenericNotificationDialogFragment(), texts("Offline", "Messages are sent later."));
        assertEquals("Offline", title(dialog));
        assertEquals("Messages are sent later.", message(dialog));

        // press also asserts that the positive button is labelled "OK".
        press(dialog, DialogInterface.BUTTON_POSITIVE, "OK");
        assertEquals(Arrays.asList("ok"), mHost.heard);
        // Pressing OK both reports and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmationShowsItsButtonsAndReportsCancelThenDismissal() {
        Bundle args = texts("Delete the chat?", "Its messages are lost.");
        // These keys replace the default button labels: the test checks "Delete" directly, and
        // press checks "Keep".
        args.putString("posBtnTxt", "Delete");
        args.putString("negBtnTxt", "Keep");
        AlertDialog dialog = show(new GenericConfirmationDialogFragment(), args);
        assertEquals("Delete the chat?", title(dialog));
        assertEquals("Delete", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        press(dialog, DialogInterface.BUTTON_NEGATIVE, "Keep");
        // The negative button reports cancel and then dismiss, in that order.
        assertEquals(Arrays.asList("cancel", "dismiss"), mHost.heard);
    }

    @Test
    public void neutralConfirmationDefaultsToYesNoCancelAndReportsNeutral() {
        // No button-label arguments are given, so the defaults show: Yes, Cancel and, as press
        // checks, No on the neutral button.
        AlertDialog dialog = show(new GenericConfirmationWithNeutralButtonDialogFragment(), texts("Save?", null));
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        press(dialog, DialogInterface.BUTTON_NEUTRAL, "No");
        // The neutral button reports onNeutral and nothing else.
        assertEquals(Arrays.asList("neutral"), mHost.heard);
    }

    @Test
    public void singleChoicePickerReportsTheCheckedItemOnOk() {
        Bundle args = texts("Sort by", null);
        args.putStringArray("argsChoiceItems", new String[] {"Name", "Date", "Size"});
        args.putBoolean("argsIsSingleChoice", true);
        // Three items in single-choice mode, with "Date" (index 1) checked at the start.
        args.putInt("argsCheckedItem", 1);
        AlertDialog dialog = show(new GenericItemsPickerDialogFragment(), args);
        ListView list = dialog.getListView();
        assertEquals(3, list.getCount());
        assertEquals(1, list.getCheckedItemPosition());

        // Clicking position 2 only moves the check; the list must still be empty here for the
        // later assertion to hold only "item 2".
        list.performItemClick(null, 2, 2);
        press(dialog, DialogInterface.BUTTON_POSITIVE, "OK");
        assertEquals(Arrays.asList("item 2"), mHost.heard);
    }

    @Test
    public void pickerWithDisabledItemsReportsOnlyEnabledOnes() {
        Bundle args = texts("Move to", null);
        args.putStringArray("argsChoiceItems", new String[] {"Inbox", "Archive"});
        // A parallel array of enabled states: "Inbox" is disabled and "Archive" is enabled.
        args.putBooleanArray("argsChoiceItemsState", new boolean[] {false, true});
        AlertDialog dialog = show(new GenericItemsPickerDialogFragment(), args);
        ListView list = dialog.getListView();
        // Builds the row view for position 0 through the adapter, so its text and enabled state
        // can be read.
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Inbox", row.getText().toString());
        assertFalse(row.isEnabled());

        // Tapping the disabled row reports nothing, yet the dialog still closes.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), mHost.heard);
        assertFalse(dialog.isShowing());

        // The same arguments build a second dialog; this time a single tap on an enabled row
        // reports its index, with no OK press.
        dialog = show(new GenericItemsPickerDialogFragment(), args);
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("item 1"), mHost.heard);
    }

    /**
     * A null message is stored as a null value under "argsMessage".
     */
    private static Bundle texts(String title, String message) {
        Bundle args = new Bundle();
        args.putString("argsTitle", title);
        args.putString("argsMessage", message);
        return args;
    }

    /**
     * Taking a BaseDialogFragment lets one helper show any of the four dialogs, always under the
     * tag "dialog".
     */
    private AlertDialog show(BaseDialogFragment fragment, Bundle args) {
        fragment.setArguments(args);
        fragment.show(mHost.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        // The cast expects every fragment to build an AlertDialog; any other dialog type throws
        // ClassCastException here.
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * The label is checked before the click, so pressing the wrong button fails on its label
     * rather than on the callbacks.
     */
    private static void press(AlertDialog dialog, int which, String label) {
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        // The support AlertDialog keeps its title in appcompat's alertTitle view.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        // The message is read from the platform's message view id.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
