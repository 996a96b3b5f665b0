/*
 * Makes the Glide builder prefer ARGB_8888 decoding, which gives images full 32-bit colour with
 * alpha.
 */
package com.mivorio.dev540689.app540152;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
