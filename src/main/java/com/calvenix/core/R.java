package com.calvenix.core;

public final class R {

    private R() {
    }
}
