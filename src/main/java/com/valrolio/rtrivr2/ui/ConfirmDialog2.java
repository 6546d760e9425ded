/*
 * Shows a two-button confirmation in the transparent theme. Callers construct it, call setMessage
 * and the two button setters, then show(). onCreate inflates the layout, copies any stored text
 * into the views and wires each button to its listener. Text set after that first creation is
 * stored but never drawn, because onCreate runs only once per dialog.
 */
package com.valrolio.rtrivr2.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

/**
 * A message with a positive and a negative button. Setters only store values; the views are
 * filled in onCreate, so set them before the first show().
 */
public class ConfirmDialog2 extends Dialog {
    /**
     * Kept so the setters can resolve string ids at the moment they are called.
     */
    private Context context;
    private String message;
    private String positiveText;
    private String negativeText;
    private PositiveButtonListener positiveListener;
    private NegativeButtonListener negativeListener;
    private TextView messageView;
    private TextView positiveButton;
    private TextView negativeButton;

    public ConfirmDialog2(Context context) {
        super(context, R.style.Theme_Transparent);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.confirm_dialog2);
        // Only outside touches are ignored. setCancelable is left on, so the back key still
        // cancels the dialog without calling either listener.
        setCanceledOnTouchOutside(false);

        messageView = findViewById(R.id.messageView);
        positiveButton = findViewById(R.id.positiveButton);
        negativeButton = findViewById(R.id.negativeButton);

        // A null value leaves the text the layout defines in place.
        if (message != null) {
            messageView.setText(message);
        }
        if (positiveText != null) {
            positiveButton.setText(positiveText);
        }
        if (negativeText != null) {
            negativeButton.setText(negativeText);
        }

        // Neither button dismisses the dialog; the listeners do.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the press does nothing and the dialog stays open.
                if (positiveListener != null) {
                    positiveListener.onClick();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick();
                }
            }
        });
    }

    /**
     * The id is resolved right away, so a bad id throws Resources.NotFoundException here rather
     * than at show time.
     */
    public void setMessage(int msgId) {
        this.message = context.getResources().getString(msgId);
    }

    /**
     * textId is a string resource id for the button text.
     */
    public void setPositiveButton(int textId, PositiveButtonListener listener) {
        this.positiveText = context.getString(textId);
        this.positiveListener = listener;
    }

    /**
     * Calling this again replaces both the text and the listener. The last call wins.
     */
    public void setNegativeButton(int textId, NegativeButtonListener listener) {
        this.negativeText = context.getString(textId);
        this.negativeListener = listener;
    }

    public interface PositiveButtonListener {
        void onClick();
    }

    public interface NegativeButtonListener {
        void onClick();
    }
}
