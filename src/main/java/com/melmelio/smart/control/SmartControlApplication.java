/*
 * Adds nothing, so all application behaviour comes from SmartControlApplicationBase.
 */
package com.melmelio.smart.control;

public class SmartControlApplication extends SmartControlApplicationBase {

}
