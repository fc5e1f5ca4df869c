// Stand-in for the device maker's soft-key button widget: a plain button showing its text label.
package com.sec.android.touchwiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class TwSoftkeyItem extends Button {

	public TwSoftkeyItem(Context context) {
		super(context);
	}

	public TwSoftkeyItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwSoftkeyItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
