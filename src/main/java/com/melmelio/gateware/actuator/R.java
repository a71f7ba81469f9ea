package com.melmelio.gateware.actuator;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int configpath = 2131755014;

        private raw() {
        }

    }

    public static final class string {
        private string() {
        }
        public static final int app_name = 2131820630;
    }
}
