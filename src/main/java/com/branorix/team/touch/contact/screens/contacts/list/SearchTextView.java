package com.branorix.team.touch.contact.screens.contacts.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;

/**
 * Provides no input connection, so the soft keyboard cannot type into this view.
 */
public class SearchTextView extends AutoCompleteTextView {

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // With no input connection the keyboard cannot edit the text. Code can still set the text.
        return null;
    }
}
