/*
 * Two static fields that other code reads and overwrites. Both start at 2048 pixels.
 */
package com.velsafen.sira.nabawiya;

/**
 * The largest bitmap the GPU takes, recorded by MaxTextureSizeLinearLayout from a
 * hardware-accelerated canvas; until then the smallest limit that devices guarantee.
 */
public final class TextureLimits {

    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;

    private TextureLimits() {
    }
}
