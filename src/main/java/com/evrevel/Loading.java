/*
 * Shows a looping frame animation while native code reports lag. refresh() polls isLagging and
 * changes visibility only when the state flips.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class Loading extends ImageView
{
	int visibility = View.INVISIBLE;
	
	public Loading(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	public void refresh()
	{
		int newVisibility = isLagging() ? View.VISIBLE : View.INVISIBLE;
		
		// The cached field avoids redundant setVisibility calls and redraws when refresh runs
		// often.
		if (visibility != newVisibility)
		{
			visibility = newVisibility;
			setVisibility(visibility);
			if (visibility == View.VISIBLE)
				invalidate();
		}
	}
	
	
	static native boolean isLagging();
	
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		setVisibility(visibility);
		AnimationDrawable frameAnimation = (AnimationDrawable) getDrawable();
		frameAnimation.start();
	}
}
