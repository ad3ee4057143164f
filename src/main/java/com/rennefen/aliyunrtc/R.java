package com.rennefen.aliyunrtc;

public final class R {
    private R() {}
}
