/*
 * Stand-in for the ad banner (no ad service is reached): a plain view that shows it stands for an
 * ad once a request is loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 224, 130));
		setTextColor(Color.BLACK);
	}

	public void loadAd(AdRequest request) {
		setText("Advertisement");
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
