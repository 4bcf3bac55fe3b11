package com.lordevex.plugins.webauthn;

public final class R {
    private R() {}
}
