/*
 * Integer codes for three distribution modes: smart, AP and QR.
 */
package com.melmelio.core.fenrofen.common;

public interface Distribution {
    int DISTRIBUTION_SMART = 0;
    int DISTRIBUTION_AP = 1;
    int DISTRIBUTION_QR = 2;
}
