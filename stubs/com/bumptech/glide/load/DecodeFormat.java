package com.bumptech.glide.load;

/**
 * Stand-in for the image loader's bitmap decode preference: the one constant the app names.
 */
public enum DecodeFormat {
    PREFER_ARGB_8888
}
