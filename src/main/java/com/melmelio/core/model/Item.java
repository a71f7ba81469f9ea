/*
 * Lets device and group entries share one list, each reporting its kind.
 */
package com.melmelio.core.model;

public interface Item {

    boolean isGroup();
    boolean isDevice();
}
