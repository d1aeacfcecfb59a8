package com.belnerel.bk.view.pieview

/**
 * One slice of PieView: its label, its share of the whole (0..1) and its colour (-1 for none),
 * and the leader line's start, elbow and end points, which PieView lays out.
 */
class PieSlice(var label: String?, var percent: Float, var color: Int) {
    var startX = 0f
    var startY = 0f
    var midX = 0f
    var midY = 0f
    var endX = 0f
    var endY = 0f
}
