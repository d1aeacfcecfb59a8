package com.belnerel.bk.bean.db

/**
 * An optional feature shown in a list, kept in featureOrder.
 */
data class OptionalFeatureListData(var featureType: FeatureType, var featureName: String, var featureOrder: Int)
