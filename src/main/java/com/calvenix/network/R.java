package com.calvenix.network;

public final class R {

    private R() {
    }
}
