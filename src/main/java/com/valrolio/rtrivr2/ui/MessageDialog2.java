/*
 * Shows a titled notice with one confirm button. setTitle, setMessage and setButton only record
 * values. onCreate copies them into the title, message and button views, and hooks the button to
 * the confirm listener.
 */
package com.valrolio.rtrivr2.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

/**
 * A titled message with one confirm button. Values set before the first show() are put into the
 * views in onCreate.
 */
public class MessageDialog2 extends Dialog {
    private Context context;
    private String title;
    /**
     * Declared as CharSequence so that styled or spanned text keeps its formatting in the message
     * view.
     */
    private CharSequence message;
    private String buttonText;
    private DialogConfirmListener confirmListener;
    private TextView titleView;
    private TextView messageView;
    private TextView confirmButton;

    public MessageDialog2(Context context) {
        super(context, R.style.Theme_Transparent);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.message_dialog2);
        // Outside touches are ignored, but the dialog stays cancelable, so the back key can still
        // close it without onConfirm.
        setCanceledOnTouchOutside(false);

        titleView = findViewById(R.id.titleView);
        messageView = findViewById(R.id.messageView);
        confirmButton = findViewById(R.id.primaryButton);

        // Each null check keeps the layout's default text for a value that was never set.
        if (title != null) {
            titleView.setText(title);
        }
        if (message != null) {
            messageView.setText(message);
        }
        if (buttonText != null) {
            confirmButton.setText(buttonText);
        }

        // The listener must dismiss the dialog; the button does not.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
    }

    /**
     * Does not call super: the text shows in titleView, not as the window title.
     */
    @Override
    public void setTitle(int titleId) {
        // Only the int form is overridden. setTitle(CharSequence) still goes to the window title
        // and never reaches titleView.
        this.title = context.getResources().getString(titleId);
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    /**
     * textId is a string resource id for the button text.
     */
    public void setButton(int textId, DialogConfirmListener listener) {
        // The id is resolved now, and a later call replaces both the text and the listener.
        this.buttonText = context.getString(textId);
        this.confirmListener = listener;
    }

    public interface DialogConfirmListener {
        void onConfirm();
    }
}
