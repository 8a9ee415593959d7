/*
 * Reads stitch layout templates from the bundled "templates.xml" asset and groups them by slot
 * count, and supplies fixed resource lists for backgrounds and layout thumbnails. loadTemplates
 * opens the asset and passes the stream to parseTemplates, which pulls each layout element into a
 * ModelEntity and buckets the results under ModelType keys MODEL_ONE to MODEL_NINE. loadTemplates
 * stores that map in the shared templates field and returns the list for the requested type.
 * findLayoutBySlots, toModelType, createModelItems and getBackgroundResIds are standalone helpers
 * that neither read nor write templates.
 */
package app.stitch.template

import android.content.Context

import app.model.event.ChangeModelEvent
import app.model.event.ModelEntity

import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.stitch.entity.ModelType

import java.io.InputStream
import java.util.HashMap

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * 模板加载
 *
 */
object TemplateLoader {

    /**
     * Replaced on each loadTemplates call whose asset opens, and set to null when parsing fails.
     * If opening the asset throws, the earlier map stays and is served again.
     */
    private var templates: HashMap<ModelType, List<ModelEntity>>? = null

    /**
     * Builds a new list on each call. Indices 0 to 13 hold fourteen drawable ids and indices 14 to
     * 22 hold nine color ids, mixed in one Int list, so a consumer cannot tell the kind of
     * resource from the element type.
     */
    fun getBackgroundResIds() = arrayListOf<Int>().apply {
        add(R.drawable.bg_stitch_1)
        add(R.drawable.bg_stitch_2)
        add(R.drawable.bg_stitch_3)
        add(R.drawable.bg_stitch_4)
        add(R.drawable.bg_stitch_5)
        add(R.drawable.bg_stitch_6)
        add(R.drawable.bg_stitch_8)
        add(R.drawable.bg_stitch_9)
        add(R.drawable.bg_stitch_10)
        add(R.drawable.bg_stitch_11)
        add(R.drawable.bg_stitch_12)
        add(R.drawable.bg_stitch_13)
        add(R.drawable.bg_stitch_14)
        add(R.drawable.bg_stitch_15)
        add(R.color.color_E6A8B5)
        add(R.color.color_D4828C)
        add(R.color.color_C196A5)
        add(R.color.color_D17469)
        add(R.color.color_FA8D72)
        add(R.color.color_EB976F)
        add(R.color.color_FACD93)
        add(R.color.color_CEB79E)
        add(R.color.color_D3CCC4)
    }

    /**
     * Returns the first layout in list order whose numOfSlots equals slots, skipping entries whose
     * numOfSlots is null.
     */
    fun findLayoutBySlots(modelList: List<ModelEntity>, slots: Int): ModelEntity? {
        // The return inside let is a non-local return, so it leaves findLayoutBySlots itself at
        // the first hit. For example, slots 3 against numOfSlots [2, null, 3, 3] returns the third
        // entry, and the fourth is never examined.
        val iterator = modelList.iterator()
        while (iterator.hasNext()) {
            val it = iterator.next()
            it.numOfSlots?.let { numOfSlots ->
                if (numOfSlots == slots) {
                    return it
                }
            }
        }

        // Reached for an empty list or when no entry has the requested count.
        return null
    }


    /**
     * Uses the same pairing of slot count to ModelType as the buckets in parseTemplates, so a
     * count read from a ModelEntity can be turned into a key of the loaded map. Any value outside
     * 1 to 9, such as 0 or 10, yields null.
     */
    fun toModelType(from: Int): ModelType? {
        return when (from) {
            1 -> {
                ModelType.MODEL_ONE
            }
            2 -> {
                ModelType.MODEL_TWO
            }
            3 -> {
                ModelType.MODEL_THREE
            }
            4 -> {
                ModelType.MODEL_FOUR
            }
            5 -> {
                ModelType.MODEL_FIVE
            }
            6 -> {
                ModelType.MODEL_SIX
            }
            7 -> {
                ModelType.MODEL_SEVEN
            }
            8 -> {
                ModelType.MODEL_EIGHT
            }
            9 -> {
                ModelType.MODEL_NINE
            }
            else -> {
                null
            }
        }
    }

    /**
     * Pairs entries of resIds by position with a fixed thumbnail drawable for the given slot
     * count. Slots 1 to 9 read the first 1, 2, 6, 11, 11, 6, 6, 6 and 4 entries respectively, and
     * a shorter resIds throws IndexOutOfBoundsException. Extra entries are ignored. For example,
     * slots 2 with [a, b, c] gives (a, two_one) and (b, two_two), with c unused. Any other slots
     * value returns an empty list.
     */
    fun createModelItems(slots: Int, resIds: List<Int>) = arrayListOf<ChangeModelEvent>().apply {
        when (slots) {
            1 -> {
                add(ChangeModelEvent(resIds[0], R.drawable.ic_model_one_one))
            }
            2 -> {
                add(ChangeModelEvent(resIds[0], R.drawable.ic_model_two_one))
                add(ChangeModelEvent(resIds[1], R.drawable.ic_model_two_two))
            }
            3 -> {
                add(ChangeModelEvent(resIds[0], R.drawable.ic_model_three_one))
                add(ChangeModelEvent(resIds[1], R.drawable.ic_model_three_two))
                add(ChangeModelEvent(resIds[2], R.drawable.ic_model_three_three))
                add(ChangeModelEvent(resIds[3], R.drawable.ic_model_three_four))
                add(ChangeModelEvent(resIds[4], R.drawable.ic_model_three_five))
                add(ChangeModelEvent(resIds[5], R.drawable.ic_model_three_six))
            }
            4 -> {
                add(ChangeModelEvent(resIds[0], R.drawable.ic_model_four_one))
                add(ChangeModelEvent(resIds[1], R.drawable.ic_model_four_two))
                add(ChangeModelEvent(resIds[2], R.drawable.ic_model_four_three))
                add(ChangeModelEvent(resIds[3], R.drawable.ic_model_four_four))
                add(ChangeModelEvent(resIds[4], R.drawable.ic_model_four_five))
                add(ChangeModelEvent(resIds[5], R.drawable.ic_model_four_six))
                add(ChangeModelEvent(resIds[6], R.drawable.ic_model_four_seven))
                add(ChangeModelEvent(resIds[7], R.drawable.ic_model_four_eight))
                add(ChangeModelEvent(resIds[8], R.drawable.ic_model_four_nine))
                add(ChangeModelEvent(resIds[9], R.drawable.ic_model_four_ten))
                add(ChangeModelEvent(resIds[10], R.drawable.ic_model_four_ele))
            }
            5 -> {
                add(ChangeModelEvent(resIds[0], R.drawable.ic_model_five_one))
                add(ChangeModelEvent(resIds[1], R.drawable.ic_model_five_two))
                add(ChangeModelEvent(resIds[2], R.drawable.ic_model_five_three))
                add(ChangeModelEvent(resIds[3], R.drawable.ic_model_five_four))
                add(ChangeModelEvent(resIds[4], R.drawable.ic_model_five_five))
                add(ChangeModelEvent(resIds[5], R.drawable.ic_model_five_six))
                add(ChangeModelEvent(resIds[6], R.drawable.ic_model_five_seven))
                add(ChangeModelEvent(resIds[7], R.drawable.ic_model_five_eight))
                add(ChangeModelEvent(resIds[8], R.drawable.ic_model_five_nine))
                add(ChangeModelEvent(resIds[9], R.drawable.ic_model_five_ten))
                add(ChangeModelEvent(resIds[10], R.drawable.ic_model_five_ele))
            }
            6 -> {
                add(ChangeModelEvent(resIds[0], R.drawable.ic_model_six_one))
                add(ChangeModelEvent(resIds[1], R.drawable.ic_model_six_two))
                add(ChangeModelEvent(resIds[2], R.drawable.ic_model_six_three))
                add(ChangeModelEvent(resIds[3], R.drawable.ic_model_six_four))
                add(ChangeModelEvent(resIds[4], R.drawable.ic_model_six_five))
                add(ChangeModelEvent(resIds[5], R.drawable.ic_model_six_six))
            }
            7 -> {
                add(ChangeModelEvent(resIds[0], R.drawable.ic_model_seven_one))
                add(ChangeModelEvent(resIds[1], R.drawable.ic_model_seven_two))
                add(ChangeModelEvent(resIds[2], R.drawable.ic_model_seven_three))
                add(ChangeModelEvent(resIds[3], R.drawable.ic_model_seven_four))
                add(ChangeModelEvent(resIds[4], R.drawable.ic_model_seven_five))
                add(ChangeModelEvent(resIds[5], R.drawable.ic_model_seven_six))
            }
            8 -> {
                add(ChangeModelEvent(resIds[0], R.drawable.ic_model_eight_one))
                add(ChangeModelEvent(resIds[1], R.drawable.ic_model_eight_two))
                add(ChangeModelEvent(resIds[2], R.drawable.ic_model_eight_three))
                add(ChangeModelEvent(resIds[3], R.drawable.ic_model_eight_four))
                add(ChangeModelEvent(resIds[4], R.drawable.ic_model_eight_five))
                add(ChangeModelEvent(resIds[5], R.drawable.ic_model_eight_six))
            }
            9 -> {
                add(ChangeModelEvent(resIds[0], R.drawable.ic_model_nine_one))
                add(ChangeModelEvent(resIds[1], R.drawable.ic_model_nine_two))
                add(ChangeModelEvent(resIds[2], R.drawable.ic_model_nine_three))
                add(ChangeModelEvent(resIds[3], R.drawable.ic_model_nine_four))
            }
            else -> {
            }
        }
    }

    /**
     * 解析模板
     */
    fun parseTemplates(stream: InputStream?): HashMap<ModelType, List<ModelEntity>>? {
        // Collects finished layouts in document order; bucketing below keeps this order inside
        // each slot count.
        val models = arrayListOf<ModelEntity>()
        try {
            // Any exception from here to the end of the loop is caught below and makes the whole
            // result null, so one malformed layout discards every layout. That includes a missing
            // or non-numeric numOfSlots, id or shapetype.
            val pullParser = XmlPullParserFactory.newInstance().newPullParser()
            pullParser.setInput(stream, "utf-8")
            var eventType = pullParser.eventType
            // Holds the layout being filled. It is replaced only at the next layout start tag and
            // is not cleared after its closing tag.
            var model: ModelEntity? = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (pullParser.name) {
                            "layout" -> {
                                // A new entity starts at each layout start tag. Its slot count
                                // comes from the numOfSlots attribute, parsed as an Int.
                                model = ModelEntity().apply {
                                    numOfSlots = pullParser.getAttributeValue(
                                        null,
                                        "numOfSlots"
                                    ).toInt()
                                }
                            }
                            "id" -> {
                                // nextText returns the element's text and leaves the parser on
                                // that element's end tag, so the next() at the loop bottom moves
                                // past it. Child elements seen before the first layout tag are
                                // read but dropped because model is still null.
                                pullParser.nextText().let { dId ->
                                    model?.apply {
                                        id = dId.toInt()
                                    }
                                }
                            }
                            "points" -> {
                                // Stored as raw text; no splitting or validation happens here.
                                pullParser.nextText().let { points ->
                                    model?.apply {
                                        this.points = points
                                    }
                                }
                            }
                            "polygons" -> {
                                // Also stored as raw text, unparsed.
                                pullParser.nextText().let { polygon ->
                                    model?.apply {
                                        polygons = polygon
                                    }
                                }
                            }
                            "shapetype" -> {
                                // Must be an integer string, or toInt throws and the whole parse
                                // returns null.
                                pullParser.nextText().let { shapetype ->
                                    model?.apply {
                                        shapeType = shapetype.toInt()
                                    }
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // Only a closing layout tag commits the entity, so a layout cut off before
                        // its end tag is never added.
                        if (pullParser.name == "layout") {
                            model?.let { models.add(it) }
                        }
                    }
                }
                eventType = pullParser.next()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Returning null here, rather than a partial map, means loadTemplates sets templates
            // to null on any parse error.
            return null
        }
        // Each of the nine blocks below filters models for one slot count in document order and
        // stores the list only if it is non-empty, so a missing key means no layout of that size.
        // Counts outside 1 to 9 go into no bucket. For example, counts [2, 3, 2, 12] give
        // MODEL_TWO two entries and MODEL_THREE one, and the 12 is dropped.
        val hashMap = HashMap<ModelType, List<ModelEntity>>()
        arrayListOf<ModelEntity>().apply {
            models.forEach {
                it.numOfSlots?.let { numOfSlots ->
                    if (numOfSlots == 1) {
                        // this@apply names the bucket list being built, not the entity being
                        // tested.
                        this@apply.add(it)
                    }
                }
            }
        }.takeIf {
            it.isNotEmpty()
        }?.let { hashMap[ModelType.MODEL_ONE] = it }

        arrayListOf<ModelEntity>().apply {
            models.forEach {
                it.numOfSlots?.let { numOfSlots ->
                    if (numOfSlots == 2) {
                        this@apply.add(it)
                    }
                }
            }
        }.takeIf {
            it.isNotEmpty()
        }?.let { hashMap[ModelType.MODEL_TWO] = it }


        arrayListOf<ModelEntity>().apply {
            models.forEach {
                it.numOfSlots?.let { numOfSlots ->
                    if (numOfSlots == 3) {
                        this@apply.add(it)
                    }
                }
            }
        }.takeIf {
            it.isNotEmpty()
        }?.let { hashMap[ModelType.MODEL_THREE] = it }

        arrayListOf<ModelEntity>().apply {
            models.forEach {
                it.numOfSlots?.let { numOfSlots ->
                    if (numOfSlots == 4) {
                        this@apply.add(it)
                    }
                }
            }
        }.takeIf {
            it.isNotEmpty()
        }?.let { hashMap[ModelType.MODEL_FOUR] = it }

        arrayListOf<ModelEntity>().apply {
            models.forEach {
                it.numOfSlots?.let { numOfSlots ->
                    if (numOfSlots == 5) {
                        this@apply.add(it)
                    }
                }
            }
        }.takeIf {
            it.isNotEmpty()
        }?.let { hashMap[ModelType.MODEL_FIVE] = it }

        arrayListOf<ModelEntity>().apply {
            models.forEach {
                it.numOfSlots?.let { numOfSlots ->
                    if (numOfSlots == 6) {
                        this@apply.add(it)
                    }
                }
            }
        }.takeIf {
            it.isNotEmpty()
        }?.let { hashMap[ModelType.MODEL_SIX] = it }

        arrayListOf<ModelEntity>().apply {
            models.forEach {
                it.numOfSlots?.let { numOfSlots ->
                    if (numOfSlots == 7) {
                        this@apply.add(it)
                    }
                }
            }
        }.takeIf {
            it.isNotEmpty()
        }?.let { hashMap[ModelType.MODEL_SEVEN] = it }

        arrayListOf<ModelEntity>().apply {
            models.forEach {
                it.numOfSlots?.let { numOfSlots ->
                    if (numOfSlots == 8) {
                        this@apply.add(it)
                    }
                }
            }
        }.takeIf {
            it.isNotEmpty()
        }?.let { hashMap[ModelType.MODEL_EIGHT] = it }

        arrayListOf<ModelEntity>().apply {
            models.forEach {
                it.numOfSlots?.let { numOfSlots ->
                    if (numOfSlots == 9) {
                        this@apply.add(it)
                    }
                }
            }
        }.takeIf {
            it.isNotEmpty()
        }?.let { hashMap[ModelType.MODEL_NINE] = it }

        // A document with no layouts in range gives an empty map, not null; null comes only from a
        // parse failure.
        return hashMap
    }

    /**
     * 加载模板
     */
    fun loadTemplates(context: Context, modelType: ModelType): List<ModelEntity>? {
        try {
            // Opens and parses the asset on every call, even when templates already holds a map,
            // so the cached field is not used to skip work. use closes the stream even if parsing
            // throws. Because parseTemplates catches its own exceptions, this catch mainly sees
            // failures from assets.open, such as a missing asset.
            val stream = context.assets.open("templates.xml")
            templates = stream.use { parseTemplates(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Gives null when parsing failed or no layout has that size. When opening the asset
        // failed, it falls back to the map from an earlier call, if any.
        return templates?.get(modelType)
    }


}
