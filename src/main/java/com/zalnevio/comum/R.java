package com.zalnevio.comum;

public final class R {
    private R() {}
}
