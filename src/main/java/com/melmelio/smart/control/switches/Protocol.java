/*
 * Holds integer and byte constants shared by the switch classes: three public ints, two
 * package-private bytes and one package-private int.
 */
package com.melmelio.smart.control.switches;

public class Protocol {

    public static final int VALUE_END_PAIRING = 0x01;
    public static final int VALUE_REBOOT_BOOTLOADER = 0x03;
    public static final int VALUE_FACTORY_RESET = 0x04;

    static final byte VALUE_DEFAULT = 0x00;
    static final byte VALUE_DISABLED = 0x01;

    static final int VALUE_REBOOT = 2;
}
