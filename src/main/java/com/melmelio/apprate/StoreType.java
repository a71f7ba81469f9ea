/*
 * Selects which app store the rate dialog's positive button opens.
 */
package com.melmelio.apprate;

public enum StoreType {
    GOOGLEPLAY, AMAZON
}
