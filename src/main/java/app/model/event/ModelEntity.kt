package app.model.event

/**
 * Layout model, take @param id as distinguish key
 * @param numOfSlots: number of slots
 * @param points: points of the slots
 * @param polygons: polygons of the slots
 * @param shapeType: type of template
 */
data class ModelEntity(
        var id: Int? = 0,
        var numOfSlots: Int? = 0,
        var points: String? = null,
        var polygons: String? = null,
        var shapeType: Int? = 0
)
