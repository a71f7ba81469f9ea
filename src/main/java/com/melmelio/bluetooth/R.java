package com.melmelio.bluetooth;

public final class R {
    private R() {
    }
}
