package com.mivorio.dev137436.app228491;

/**
 * The largest bitmap the GPU canvas takes, recorded by {@link MaxTextureSizeLinearLayout} on its
 * first hardware-accelerated draw; 0 until then.
 */
public final class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
