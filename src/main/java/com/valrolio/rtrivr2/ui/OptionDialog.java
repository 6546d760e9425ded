/*
 * A transparent two-button dialog from option_dialog with a title, a message and a window
 * position. Setters, including setXOffset and setYOffset, only store values. onCreate, run on the
 * first show, fills the views, wires the click handlers and then writes the offsets into the
 * window's layout params. Anything set after that first show has no effect, and the click handlers
 * call the listeners without dismissing the dialog. The message can only be set from a resource
 * id.
 */
package com.valrolio.rtrivr2.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

public class OptionDialog extends Dialog {
    private Context context;
    private String title;
    private String primaryText;
    private String secondaryText;
    private SecondaryListener secondaryListener;
    private PrimaryListener primaryListener;
    private TextView primaryButton;
    private TextView secondaryButton;
    private TextView titleView;
    private TextView messageView;
    private String message;
    /**
     * Offsets in pixels relative to the window's gravity; 0, 0 leaves the dialog at its default
     * position.
     */
    private int xOffset = 0;
    private int yOffset = 0;
    /**
     * Null until onCreate assigns it.
     */
    private Window window = null;

    public OptionDialog(Context context) {
        super(context, R.style.Theme_Transparent);
        this.context = context;
    }

    private void findViews() {
        primaryButton = (TextView) findViewById(R.id.primaryButton);
        // The secondary button is looked up by the negativeButton id, not secondaryButton as in
        // the other dialogs.
        secondaryButton = (TextView) findViewById(R.id.negativeButton);
        titleView = (TextView) findViewById(R.id.titleView);
        messageView = (TextView) findViewById(R.id.messageView);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.option_dialog);
        setCanceledOnTouchOutside(false);

        findViews();
        populateViews();
        bindListeners();

        // Runs after setContentView; copying the attributes, changing x and y and setting them
        // back is what applies the offsets.
        window = this.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.x = xOffset;
        attributes.y = yOffset;
        window.setAttributes(attributes);
    }

    /**
     * Stores the text only; Dialog.setTitle is not called, so the window title is unchanged.
     */
    @Override
    public void setTitle(int titleId) {
        this.title = context.getResources().getString(titleId);
    }

    @Override
    public void show() {
        super.show();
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

    /**
     * textId is a string resource id for the button text.
     */
    public void setSecondaryButton(int textId, SecondaryListener listener) {
        this.secondaryText = context.getString(textId);
        this.secondaryListener = listener;
    }

    public void setPrimaryButton(int textId, PrimaryListener listener) {
        this.primaryText = context.getString(textId);
        this.primaryListener = listener;
    }

    /**
     * Has effect only before the first show, when onCreate reads it.
     */
    public void setXOffset(int xOffset){
        this.xOffset = xOffset;
    }

    public void setYOffset(int yOffset){
        this.yOffset = yOffset;
    }

    private void populateViews() {
        if (title != null) {
            titleView.setText(title);
        }

        if (primaryText != null) {
            primaryButton.setText(primaryText);
        }

        if (secondaryText != null) {
            secondaryButton.setText(secondaryText);
        }

        if (message != null){
            messageView.setText(message);
        }
    }

    /**
     * Resolved immediately; it must be called before the first show to appear.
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
}
