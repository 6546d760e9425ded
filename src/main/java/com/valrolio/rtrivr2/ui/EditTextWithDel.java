/*
 * A search-style field built on LightEditText. A right-hand compound drawable shows icon_search
 * while the text is empty and icon_erase once it has text; a TextWatcher keeps it in step by
 * calling updateDrawables after each change. An ACTION_UP inside that right-hand strip empties the
 * field and restores the address_hint hint, which in turn swaps back to the search icon.
 */
package com.valrolio.rtrivr2.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valrolio.rtrivr2.R;

public class EditTextWithDel extends LightEditText {
    private Drawable hintDrawable;
    private Drawable clearDrawable;
    private Context context;

    public EditTextWithDel(Context context) {
        super(context);

        this.context = context;
        init();
    }

    /**
     * With "ab" the length is 2, so the erase icon is set; after clearing, length 0 gives the
     * search icon. Only the right slot is set; left, top and bottom are cleared.
     */
    private void updateDrawables() {

        Drawable drawable = null;
        if (length() < 1) {
            drawable = hintDrawable;
        } else {
            drawable = clearDrawable;
        }

        setCompoundDrawablesWithIntrinsicBounds(null,
                null, drawable, null);

    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int)event.getRawX();
            int y = (int)event.getRawY();
            Rect rect = new Rect();
            getGlobalVisibleRect(rect);
            // Touches on the right-hand icon (with its padding) clear the text
            rect.left = rect.right - getTotalPaddingRight();

            // The strip keeps the view's full height and right edge: with a right edge at 1000 and
            // total right padding 80, touches with x from 920 to 1000 clear the text.
            if (rect.contains(x, y)) {
                setText("");
                setHint(getResources().getString(R.string.address_hint));
            }
        }

        // The event still goes to EditText, so focus and cursor handling run even after a clear.
        return super.onTouchEvent(event);
    }

    /**
     * Each constructor assigns the context field before calling this, since it is read here; the
     * final updateDrawables sets the icon for any text the super constructor already applied.
     */
    private void init() {
        hintDrawable = context.getResources().getDrawable(R.drawable.icon_search);
        clearDrawable = context.getResources().getDrawable(R.drawable.icon_erase);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable edit) {
                updateDrawables();
            }
        });

        // Draw the image based on the current text

        updateDrawables();
    }

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.context = context;
        init();
    }

}
