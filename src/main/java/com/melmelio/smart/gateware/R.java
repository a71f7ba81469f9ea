package com.melmelio.smart.gateware;

public final class R {
    private R() {
    }

    public static final class raw {

        private raw() {
        }

        public static final int ca = 0x7f100003;
        public static final int clientcert = 0x7f100004;
        public static final int clientkey = 0x7f100005;
        public static final int configpath = 0x7f100006;
        public static final int gateware = 0x7f100009;
    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 0x7f110056;
        public static final int tuya_sdk_common_lang = 0x7f110419;
    }

}
