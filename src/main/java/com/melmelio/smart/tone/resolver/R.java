package com.melmelio.smart.tone.resolver;

public final class R {
    private R() {
    }
}
