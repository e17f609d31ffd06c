/*
 * Host operations: switch view, toggle action button, hide comment, close search.
 */
package com.pelrelix.shok;

public interface IWallConstractor {
	public void switchView(int menuImage);
	public void showHideActionButton(boolean isShowing);
	public void hideComment();
	
	public void closeSearchBox();
}
