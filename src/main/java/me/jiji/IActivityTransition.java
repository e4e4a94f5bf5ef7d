/*
 * Contract for starting an activity with a chosen transition (animation type, standard, modal or
 * fade) and for finishing.
 */
package me.jiji;

import android.content.Intent;

public interface IActivityTransition {
	public void startActivityWithAnimation(Intent intent, int animationType);
	public void startActivityWithStandTransition(Intent intent);
	public void startActivityWithModalTransition(Intent intent);
	public void startActivityWithFadeTransition(Intent intent);
	
	public void finish();
}
