/*
 * An email-entry field whose dropdown always shows the whole suggestion list: filtering is
 * disabled, and any text length counts as enough to show it. Touches are refused until they are
 * enabled, and a tap on an enabled field opens the list shortly afterwards. The Done action closes
 * both the keyboard and the list.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.List;

public class AutoCompleteEditText extends AppCompatAutoCompleteTextView {

    /**
     * False by default, so every touch is refused until setTouchEnable(true) is called.
     */
    private boolean mIsTouchEnable;

    public AutoCompleteEditText(Context context) {
        super(context);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true even for empty text lets the dropdown open before anything is typed.
        return true;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // No filtering
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Done hides the keyboard and the list and never reaches the superclass; every other
        // action keeps the default behavior.
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            dismissDropDown();
        } else {
            super.onEditorAction(actionCode);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsTouchEnable) {
            // Returning false reports the event as unhandled, and the superclass never sees it, so
            // touch alone neither focuses the field nor moves the cursor.
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The runnable runs 200 ms later, after super.onTouchEvent below has handled the
            // release. The adapter check skips it when setSuggestions was never called.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getAdapter() != null) {
                        showDropDown();
                    }
                }
            }, 200);
        }

        return super.onTouchEvent(event);
    }

    public void setSuggestions(List<String> contactEmailAddresses) {
        // Each call replaces the adapter with a new one built over the given list.
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, contactEmailAddresses));
    }

    public void setTouchEnable(boolean isEnable) {
        mIsTouchEnable = isEnable;
    }
}
