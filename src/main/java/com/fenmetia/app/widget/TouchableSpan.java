/*
 * Declares a character span whose subclasses draw its text and handle clicks and touches on it.
 * UpdateAppearance marks the span as one that changes how the text looks.
 */
package com.fenmetia.app.widget;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.view.MotionEvent;
import android.view.View;

public abstract class TouchableSpan extends CharacterStyle implements UpdateAppearance{
	abstract public void onClick(View v);

	abstract public boolean onTouch(View v, MotionEvent event);
	
	@Override
	abstract public void updateDrawState(TextPaint ds);
}
