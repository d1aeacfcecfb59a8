package com.belnerel.bk.bean.db

/**
 * The kinds of optional feature; nothing in the tree names one yet.
 */
enum class FeatureType
