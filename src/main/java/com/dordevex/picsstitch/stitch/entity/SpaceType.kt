package com.dordevex.picsstitch.stitch.entity

/**
 * Two spacing kinds, inner and outer; code is only a constructor argument and is not stored.
 */
enum class SpaceType(
    code: Int
) {
    TYPE_INNER(0),
    TYPE_OUTER(1),
}
