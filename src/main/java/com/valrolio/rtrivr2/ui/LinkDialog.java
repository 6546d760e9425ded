/*
 * A transparent dialog from link_dialog with a message, two buttons and a clickable link view. As
 * in the other dialogs, setters only store values, and onCreate copies them into the views and
 * wires three click handlers. Each handler calls its listener if one is set, and none of them
 * dismisses the dialog. Values set after the first show do not reach the views.
 */
package com.valrolio.rtrivr2.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

public class LinkDialog extends Dialog {
    private Context context;
    private String message;
    private String primaryText;
    private String secondaryText;
    private String linkText;

    private SecondaryListener secondaryListener;
    private PrimaryListener primaryListener;
    private LinkListener linkListener;

    private TextView messageView;
    private TextView primaryButton;
    private TextView secondaryButton;
    private TextView linkView;

    public LinkDialog(Context context) {
        super(context, R.style.Theme_Transparent);
        this.context = context;
    }

    private void findViews() {
        primaryButton = (TextView) findViewById(R.id.primaryButton);
        secondaryButton = (TextView) findViewById(R.id.secondaryButton);
        // The message text goes into the view with id messageView.
        messageView = (TextView) findViewById(R.id.messageView);
        linkView = (TextView) findViewById(R.id.link);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.link_dialog);
        // Outside taps are ignored, so the dialog closes only through a listener dismissing it or
        // the back key.
        setCanceledOnTouchOutside(false);

        findViews();
        populateViews();
        bindListeners();
    }

    private void populateViews() {
        if (message != null) {
            messageView.setText(message);
        }

        // With linkText null, the view keeps the layout's text. Any non-null value, whatever its
        // content, shows the styled my_scans text, because buildLinkText does not read linkText.
        if (linkText != null) {
            linkView.setText(buildLinkText());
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

        // The whole link view is the click target, not just the spanned text.
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkListener != null) {
                    linkListener.onClick();
                }
            }
        });

    }

    /**
     * textId is a string resource id; the text reaches the button only if set before onCreate.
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
     * Read when the link is clicked, so it may be set after show.
     */
    public void setLinkListener(LinkListener linkListener) {
        this.linkListener = linkListener;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    private SpannableString buildLinkText() {
        String text = context.getResources().getString(R.string.my_scans);
        SpannableString spanStr = new SpannableString(text);
        int end = text.length();
        // Both spans cover the whole string, from 0 to its length; EXCLUSIVE_EXCLUSIVE keeps them
        // from spreading to text inserted at either end.
        spanStr.setSpan(new UnderlineSpan(), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public interface LinkListener {
        void onClick();
    }

    public interface SecondaryListener {
        void onClick();
    }

    public interface PrimaryListener {
        void onClick();
    }
}
