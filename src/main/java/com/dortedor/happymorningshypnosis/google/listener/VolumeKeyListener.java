/*
 * Callback that receives a key-up event and its key code.
 */
package com.dortedor.happymorningshypnosis.google.listener;

import android.view.KeyEvent;

public interface VolumeKeyListener {

	public void onKeyUp(int keyCode, KeyEvent event);
}
