/*
 * EditText that tells a registered listener whenever the back key reaches it ahead of the input
 * method.
 */
package com.yahoo.presto.customwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class PrestoConversationEditText extends EditText {

    private PrestoConversationEditTextListener conversationEditTextListener;

    public PrestoConversationEditText(Context context) {
        super(context);
    }

    public PrestoConversationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrestoConversationEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setConversationEditTextListener(PrestoConversationEditTextListener conversationEditTextListener){
        this.conversationEditTextListener=conversationEditTextListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The event is first dispatched to this view, then the listener is told. Returning false
        // leaves the back key for the input method to handle as well. No key action is checked, so
        // a press and a release each trigger the listener.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.dispatchKeyEvent(event);
            if(conversationEditTextListener!=null) {
                conversationEditTextListener.keyboardDismissedEvent();
            }
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface PrestoConversationEditTextListener{
        public void keyboardDismissedEvent();
    }
}
