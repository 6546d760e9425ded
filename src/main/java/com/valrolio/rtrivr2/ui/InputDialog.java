/*
 * A transparent two-button dialog around a single text field from input_dialog. onCreate, run on
 * the first show, finds the views and wires the clicks. Listeners can be set at any time, because
 * the click handlers look them up when clicked, and the handlers never dismiss the dialog
 * themselves. getInput can be called before the views exist and then returns an empty string.
 */
package com.valrolio.rtrivr2.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

public class InputDialog extends Dialog {
    private TextView primaryButton;
    private TextView secondaryButton;
    private EditText inputField;
    private PrimaryListener primaryListener;
    private SecondaryListener secondaryListener;

    public InputDialog(Context context) {
        super(context, R.style.Theme_Transparent);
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
        inputField = (EditText) findViewById(R.id.inputField);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.input_dialog);
        // Outside taps do not close the dialog.
        setCanceledOnTouchOutside(false);

        findViews();
        setupViews();
        bindListeners();

    }

    /**
     * Read at click time, so it can be set before or after show.
     */
    public void setPrimaryListener(PrimaryListener primaryListener) {
        this.primaryListener = primaryListener;
    }

    public void setSecondaryListener(SecondaryListener secondaryListener) {
        this.secondaryListener = secondaryListener;
    }

    private void setupViews() {

    }

    /**
     * Trims surrounding whitespace, so "  home " gives "home". Before onCreate, inputField is null
     * and the result is empty.
     */
    public String getInput() {
        String input;
        if (inputField == null) {
            input = "";
        } else {
            input = inputField.getText().toString().trim();
        }
        return input;
    }

    public interface PrimaryListener {
        void onClick();
    }

    public interface SecondaryListener {
        void onClick();
    }
}
