/*
 * Registers an empty app-level Glide module, which makes Glide generate the GlideApp entry point.
 */
package com.pelrelix.shok;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class ShokGlideModule extends AppGlideModule {
}
