package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for the image loader's builder: it holds the one setting that the app's module sets.
 * The image loader itself is not part of this program.
 */
public class GlideBuilder {

    public DecodeFormat decodeFormat;
}
