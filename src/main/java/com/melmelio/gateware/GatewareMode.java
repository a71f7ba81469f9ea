/*
 * Lists the five modes a gateware instance can run in.
 */
package com.melmelio.gateware;

public enum GatewareMode {
    Bound, BoundAndGateware, Cloud, Locator, Remote
}
