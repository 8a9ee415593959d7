package app.model.event

/**
 * Notify change of the shape type
 */
data class ChangeShapeEvent(val type: Int? = 0, val imgResource: Int? = null)
