/*
 * Concrete activity that takes all of its behavior unchanged from UpdateAllActivityBase.
 */
package com.melmelio.smart.control;

public class UpdateAllActivity extends UpdateAllActivityBase {
}
