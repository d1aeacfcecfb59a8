package com.belnerel.bk

import t3.a_2

/**
 * Empty subclass; all behaviour comes from the inherited base class.
 */
class BkAppGlideModule : a_2()
