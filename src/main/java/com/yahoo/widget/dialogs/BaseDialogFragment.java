package com.yahoo.widget.dialogs;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Base of the generic dialogs: keeps the application context for their default texts and inflaters,
 * and finds the object that hears their buttons, which is the host that shows them.
 */
public class BaseDialogFragment extends DialogFragment {

    /** The application context, set when the dialog is attached, before its dialog is made. */
    protected Context mAppContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context outlives the activity, so keeping it does not hold on to a
        // finished activity.
        mAppContext = context.getApplicationContext();
    }

    /**
     * The host that hears this dialog: the target fragment if it implements listenerType, else the
     * hosting activity if it does, else null (the dialog then only dismisses).
     */
    <T> T hostListener(Class<T> listenerType) {
        Fragment target = getTargetFragment();
        // isInstance is false for null, so a dialog with no target fragment falls through to the
        // activity.
        if (listenerType.isInstance(target)) {
            return listenerType.cast(target);
        }
        // getActivity() is null once detached, and that also gives null here.
        return listenerType.isInstance(getActivity()) ? listenerType.cast(getActivity()) : null;
    }
}
