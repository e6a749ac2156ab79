/*
 * Stand-in for the back-ported switch widget: hands on to android.widget.Switch.
 */
package de.ankri.views;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
