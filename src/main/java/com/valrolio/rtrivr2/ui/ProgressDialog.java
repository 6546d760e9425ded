/*
 * Shows a progress bar that the user cannot cancel. Every setter stores its value and calls
 * updateViews. updateViews writes only after onCreate has found the views, and onCreate calls it
 * once to apply anything stored earlier.
 */
package com.valrolio.rtrivr2.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

/**
 * A message over a 0-100 progress bar, with no buttons. setProgress may be called while it shows.
 */
public class ProgressDialog extends Dialog {
    private String message;
    /**
     * Starts at 0, so the bar is empty until the first setProgress.
     */
    private int progress = 0;
    private TextView messageView;
    private ProgressBar progressBar;

    public ProgressDialog(Context context) {
        super(context, R.style.Theme_Transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.progress_dialog);
        // It stays up until the caller dismisses it.
        setCancelable(false);

        messageView = findViewById(R.id.messageView);
        progressBar = findViewById(R.id.progressBar);
        updateViews();
    }

    public void setMessage(String message) {
        this.message = message;
        updateViews();
    }

    /**
     * percent is 0 to 100; text replaces the message.
     */
    public void setProgress(int percent, String text) {
        // The value is not checked here; ProgressBar clamps it to its own 0..max range. Once the
        // dialog shows, call this on the main thread, because it writes to views directly.
        this.progress = percent;
        // A null text leaves the previous message on screen, since updateViews skips null.
        this.message = text;
        updateViews();
    }

    /**
     * Before onCreate there are no views yet, and the values wait for it.
     */
    private void updateViews() {
        // Both views are found in the same onCreate step, so checking one is enough.
        if (messageView == null) {
            return;
        }
        if (message != null) {
            messageView.setText(message);
        }
        progressBar.setProgress(progress);
    }
}
