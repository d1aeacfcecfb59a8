/*
 * Subclasses Glide's AppGlideModule with no overrides, keeping Glide's defaults.
 */
package com.belnerel.bk

import com.bumptech.glide.module.AppGlideModule

class BkAppGlideModule : AppGlideModule()
