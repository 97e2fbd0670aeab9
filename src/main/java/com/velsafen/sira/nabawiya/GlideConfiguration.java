package com.velsafen.sira.nabawiya;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefers 32-bit ARGB decoding, trading memory for colour quality.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
