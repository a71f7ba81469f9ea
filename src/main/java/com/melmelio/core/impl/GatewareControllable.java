/*
 * Declares the getter and setter through which an object holds its GatewareController.
 */
package com.melmelio.core.impl;

public interface GatewareControllable {
    public void setGatewareController(GatewareController gwController);
    public GatewareController getGatewareController();
}
