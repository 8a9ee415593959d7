package com.dordevex.picsstitch.stitch.entity

/**
 * Names nine stitch templates, each given a label; the label is only a constructor parameter and
 * is not kept as a property.
 */
enum class ModelType(label: String) {
    MODEL_ONE("one"),
    MODEL_TWO("two"),
    MODEL_THREE("three"),
    MODEL_FOUR("four"),
    MODEL_FIVE("five"),
    MODEL_SIX("six"),
    MODEL_SEVEN("seven"),
    MODEL_EIGHT("eight"),
    MODEL_NINE("nine"),
}
