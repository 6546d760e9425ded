package com.valrolio.rtrivr2.ui;

import android.widget.LinearLayout;

/**
 * The only constructor is protected, so only subclasses can create it.
 */
public class EmptyLinearLayout extends LinearLayout {

	// Calls the LinearLayout constructor with a null context
	protected EmptyLinearLayout() {
		super(null);
	}
}
