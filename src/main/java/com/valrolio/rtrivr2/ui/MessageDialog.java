/*
 * Shows a single-button notice. The setters store text and a listener, and onCreate copies the
 * text into the inflated views once and forwards button clicks to that listener.
 */
package com.valrolio.rtrivr2.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

/**
 * A message with one button. Setters only store values; the views are filled in onCreate, so set
 * them before the first show().
 */
public class MessageDialog extends Dialog {
    private Context context;
    private String message;
    private String buttonText;
    private DialogButtonListener buttonListener;
    private TextView messageView;
    private TextView button;

    public MessageDialog(Context context) {
        super(context, R.style.Theme_Transparent);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.message_dialog);
        // Only the button closes the dialog, through its listener.
        setCanceledOnTouchOutside(false);

        messageView = findViewById(R.id.messageView);
        button = findViewById(R.id.primaryButton);

        // Null leaves the layout's own text showing, both here and for the button.
        if (message != null) {
            messageView.setText(message);
        }
        if (buttonText != null) {
            button.setText(buttonText);
        }

        // The button does not dismiss the dialog; the listener must. With no listener a click
        // does nothing.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onClick();
                }
            }
        });
    }

    /**
     * Both setMessage forms write the same field, so whichever runs last before show() decides the
     * text.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The string is looked up now, using the context given to the constructor.
     */
    public void setMessage(int msgId) {
        this.message = context.getResources().getString(msgId);
    }

    /**
     * textId is a string resource id for the button text.
     */
    public void setButton(int textId, DialogButtonListener listener) {
        // The string is resolved immediately, and a second call replaces the earlier text and
        // listener.
        this.buttonText = context.getString(textId);
        this.buttonListener = listener;
    }

    public interface DialogButtonListener {
        void onClick();
    }
}
