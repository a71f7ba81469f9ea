/*
 * Concrete firmware update activity with no behaviour beyond GenericOTAActivityBase.
 */
package com.melmelio.smart.control.ota;

public class GenericOTAActivity extends GenericOTAActivityBase {}
