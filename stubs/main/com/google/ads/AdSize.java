// Stand-in for the old ad SDK's com.google.ads.AdSize: only BANNER and its height in dp.
package com.google.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(50);

    private final int mHeight;

    private AdSize(int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }
}
