/*
 * A two-button confirmation dialog on the transparent theme. Setters only store strings and
 * listeners; onCreate, which Dialog runs on the first show, inflates confirm_dialog, finds the
 * views, copies the stored texts into them and wires the clicks. Texts set after that first show
 * are not displayed, since populateViews runs only from onCreate. boldPrimaryButton,
 * boldSecondaryButton and alignMessageLeft work on the views directly, so onCreate must have run
 * first; before it the view fields are null. The click handlers only call the listeners and never
 * dismiss the dialog.
 */
package com.valrolio.rtrivr2.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

public class ConfirmDialog extends Dialog {
    /**
     * Used to resolve the string resource ids passed to the setters.
     */
    private Context context;
    private String title;
    private String message;
    private String primaryText;
    private String secondaryText;
    private PrimaryListener primaryListener;
    private SecondaryListener secondaryListener;
    private TextView primaryButton;
    private TextView secondaryButton;
    private TextView titleView;
    private TextView messageView;

    public ConfirmDialog(Context context) {
        super(context, R.style.Theme_Transparent);
        this.context = context;
    }

    /**
     * A null field leaves whatever text the layout defines for that view.
     */
    private void populateViews() {
        if (title != null) {
            titleView.setText(title);
        }

        if (message != null) {
            messageView.setText(message);
        }

        if (primaryText != null) {
            primaryButton.setText(primaryText);
        }
        if (secondaryText != null) {
            secondaryButton.setText(secondaryText);
        }
    }

    private void bindListeners() {
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (primaryListener != null) {
                    primaryListener.onClick();
                }
            }
        });

        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondaryListener != null) {
                    secondaryListener.onClick();
                }
            }
        });
    }

    private void findViews() {
        primaryButton = (TextView) findViewById(R.id.primaryButton);
        secondaryButton = (TextView) findViewById(R.id.secondaryButton);
        titleView = (TextView) findViewById(R.id.titleView);
        messageView = (TextView) findViewById(R.id.messageView);

    }

    /**
     * Fake bold is drawn by the paint, so the button's typeface itself is unchanged.
     */
    public void boldPrimaryButton() {
        primaryButton.getPaint().setFakeBoldText(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.confirm_dialog);
        // A tap outside does not close the dialog; cancelable stays at Dialog's default, so the
        // back key still can.
        setCanceledOnTouchOutside(false);

        findViews();
        populateViews();
        bindListeners();
    }

    /**
     * Does not call Dialog.setTitle, so the window title is untouched; the text shows in titleView
     * only if set before onCreate.
     */
    @Override
    public void setTitle(int titleId) {
        this.title = context.getResources().getString(titleId);
    }

    /**
     * textId is a string resource id. The listener is read at click time, so it may be replaced
     * at any time.
     */
    public void setSecondaryButton(int textId, SecondaryListener listener) {
        this.secondaryText = context.getString(textId);
        this.secondaryListener = listener;
    }

    public void boldSecondaryButton() {
        secondaryButton.getPaint().setFakeBoldText(true);
    }

    public void setPrimaryButton(int textId, PrimaryListener listener) {
        this.primaryText = context.getString(textId);
        this.primaryListener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Either setMessage overload replaces the other; the last call wins.
     */
    public void setMessage(int msgId) {
        this.message = context.getResources().getString(msgId);
    }

    public interface PrimaryListener {
        void onClick();
    }

    public interface SecondaryListener {
        void onClick();
    }

    public void alignMessageLeft() {
        messageView.setGravity(Gravity.START);
    }
}
