/*
 * Shows the novel_space layout as a page; it restores no state and leaves creation and back
 * handling to AppPage.
 */
package com.gardevo.book.features;

import android.os.Bundle;

import com.gardevo.book.R;

public class SpacePage extends AppPage {
	public SpacePage(){
		super(R.layout.novel_space);
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void loadState(Bundle aBundle) {
	}
	@Override
	protected boolean handleBack() {
		return super.handleBack();
	}
}
