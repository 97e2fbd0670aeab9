package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for the image loader's obfuscated module interface. A module named in the manifest's
 * meta-data (value "GlideModule") is handed the builder before the loader is made.
 */
public interface a {

    void a(GlideBuilder builder);
}
