package com.melmelio.apprate;

/**
 * Callback fired after any rate-dialog button's own handling.
 */
public interface OnClickButtonListener {
	
	/**
	 * This method will be invoked when the user click on a button.
	 * @param which ID of the clicked button
	 */
	public void onClickButton(int which);
}
