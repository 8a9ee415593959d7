package app.model.event

/**
 * Requests a change of the current model.
 *
 * Param modelId: ID of the new model
 */
data class ChangeModelEvent(val modelId: Int? = 0, val imgResource: Int? = 0)
