/*
 * Base activity that wires a shared header. On each start it finds the header root, requests a
 * layout, and attaches click handlers to whichever of four buttons the layout contains. The left
 * nav button calls onUpPressed (back by default), both cancel buttons call onCancelPressed (finish
 * by default), and the right nav button calls onEditPressed (does nothing by default). It also
 * swallows the search key on both press and release.
 */
package com.yahoo.mobile.client.share.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.yahoo.mobile.client.android.libs.yapps.R;

/**
 * Shared base
 * 
 */
public class BaseSharedActivity extends Activity {

    static Toast sDialog = null;

    protected View _root = null;
    private boolean mIsVisible = false;

    @Override
    protected void onResume()
    {
        super.onResume();
        mIsVisible = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mIsVisible = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Looked up again on every onStart; when the layout has no HeaderRoot it is null and
        // invalidateLayout does nothing.
        _root = findViewById(R.id.HeaderRoot);

        invalidateLayout();

        Button btnBack = getBackButton();
        // Each button is optional: findViewById returns null when the id is absent. A view that
        // has the id but is not a Button makes the cast throw.
        if (btnBack != null) {
            // Listeners are set again on every onStart, replacing the ones from the previous
            // start.
            btnBack.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    onUpPressed();
                }});
        }
        
        Button btnLeftCancel = getLeftCancelButton();
        if (btnLeftCancel != null) {
            btnLeftCancel.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    onCancelPressed();
                }});
        }        
        
        Button btnEdit = getEditButton();
        if (btnEdit != null) {
            btnEdit.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onEditPressed();
                }
            });
        }        
        
        Button btnCancel = getCancelButton();
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onCancelPressed();
                }
            });
        }        
    }

    
    public Button getBackButton() {
        return (Button) findViewById(R.id.leftNavButton);
    }
    
    public Button getLeftCancelButton() {
        return (Button) findViewById(R.id.leftCancelButton);
    }    
    
    /**
     * Subclasses may override.
     */
    protected void onUpPressed() {
        // The default treats up exactly like the back key.
        onBackPressed();
    }
    
    public Button getEditButton() {
        return (Button) findViewById(R.id.rightNavButton);
    }
    
    /**
     * Does nothing unless a subclass overrides it; the right nav button is still wired to it.
     */
    protected void onEditPressed() {
    }
    
    public Button getCancelButton() {
        return (Button) findViewById(R.id.rightCancelButton);
    }

    /**
     * Subclasses may override.
     */    
    protected void onCancelPressed() {
        // Both the left and right cancel buttons end here, closing the activity with no result
        // set.
        finish();
    }
    
    private void invalidateLayout()
    {
        if (_root != null) {
            _root.requestLayout();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode== KeyEvent.KEYCODE_SEARCH) return true;
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode== KeyEvent.KEYCODE_SEARCH) return true;
        return super.onKeyUp(keyCode,event);
    }
}
