/*
 * Concrete update pop-up activity that adds nothing to its base.
 */
package com.melmelio.smart.control;

public class UpdatePopUpActivity extends UpdatePopUpActivityBase {
}
