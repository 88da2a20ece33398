package com.gardevo.book.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Root of the novel_space layout; all behaviour comes from MainPartView.
 */
public class MainSpaceView extends MainPartView {

	/**
	 * Needed for inflation from the novel_space layout; the attributes go to MainPartView.
	 */
	public MainSpaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
