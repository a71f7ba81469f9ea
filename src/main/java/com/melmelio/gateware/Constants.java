/*
 * Holds the numeric error code for a resource that cannot be found.
 */
package com.melmelio.gateware;

public class Constants {

    public final static int ERROR_RESOURCE_NOT_FOUND = 10004;
}
