package com.calvenix.shared;

public final class R {

    private R() {
    }
}
