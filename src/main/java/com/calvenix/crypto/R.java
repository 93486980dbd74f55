package com.calvenix.crypto;

public final class R {

    private R() {
    }
}
