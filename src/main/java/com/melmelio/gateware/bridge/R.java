package com.melmelio.gateware.bridge;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}
    public static final class raw {
        public static final int configpath=0x7f100006;

        private raw() {}
    }
    public static final class string {
        public static final int app_name=0x7f110056;

        private string() {}
    }
}
