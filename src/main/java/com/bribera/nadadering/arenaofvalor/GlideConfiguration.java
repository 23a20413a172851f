package com.bribera.nadadering.arenaofvalor;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888, the 32-bit format, is set as the preferred decode format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
