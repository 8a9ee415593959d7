/*
 * Checks TemplateLoader in two ways: one test parses hand-written XML for grouping by slot count,
 * order and a null result on bad input; the other loads the app's own templates for counts 1 to 9
 * and checks item counts, cell geometry and ids.
 */
package com.dordevex.picsstitch.stitch

import app.stitch.template.TemplateLoader
import com.dordevex.picsstitch.stitch.entity.ModelType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TemplateLoaderTest {

    @Test
    fun parseGroupsLayoutsByCountInOrderAndGivesNullForAMalformedOne() {
        // Slot counts are 2, 1, 2 and 12: the 12 gets no key, and only the first layout has
        // points, polygons and shapetype, so those elements may be absent.
        val xml = """<layouts>
            <layout numOfSlots="2"><id>7</id><points>a</points><polygons>p</polygons><shapetype>1</shapetype></layout>
            <layout numOfSlots="1"><id>3</id></layout>
            <layout numOfSlots="2"><id>8</id></layout>
            <layout numOfSlots="12"><id>9</id></layout>
        </layouts>"""
        val parsed = TemplateLoader.parseTemplates(xml.byteInputStream())!!
        assertEquals(setOf(ModelType.MODEL_ONE, ModelType.MODEL_TWO), parsed.keys)
        assertEquals(listOf(7, 8), parsed[ModelType.MODEL_TWO]!!.map { it.id })
        assertEquals("a" to 1, parsed[ModelType.MODEL_TWO]!![0].let { it.points to it.shapeType })

        // One layout without numOfSlots, or with a non-numeric id, makes the whole parse null
        // rather than skipping that layout.
        assertNull(TemplateLoader.parseTemplates("<layouts><layout><id>1</id></layout></layouts>".byteInputStream()))
        assertNull(TemplateLoader.parseTemplates("<layouts><layout numOfSlots=\"1\"><id>x</id></layout></layouts>".byteInputStream()))
    }

    @Test
    fun templatesXmlHasOneLayoutPerIconForEachCountWithUniqueIdsTilingThePicture() {
        val ids = mutableListOf<Int>()
        for (count in 1..9) {
            val layouts = TemplateLoader.loadTemplates(RuntimeEnvironment.getApplication(), TemplateLoader.toModelType(count)!!)!!
            val items = TemplateLoader.createModelItems(count, layouts.map { it.id!! })
            assertEquals(items.size, layouts.size)
            for (layout in layouts) {
                // Points are comma-separated x:y pairs, so "0:0,1:0,1:1" gives
                // [[0,0],[1,0],[1,1]].
                val points = layout.points!!.split(",").map { point -> point.split(":").map { it.toDouble() } }
                // Polygons are slash-separated cells, each a comma list of indices into the points
                // above.
                val cells = layout.polygons!!.split("/").map { group -> group.split(",").map { points[it.toInt()] } }
                assertEquals(count, cells.size)
                // Each cell's first and third points are taken as opposite corners of a rectangle,
                // so two halves give 0.5 + 0.5 = 1, the unit picture's area.
                assertEquals(1.0, cells.sumOf { (topLeft, _, bottomRight) -> (bottomRight[0] - topLeft[0]) * (bottomRight[1] - topLeft[1]) }, 0.001)
            }
            ids += layouts.map { it.id!! }
        }
        // Ids must also be distinct across all nine counts.
        assertEquals(ids.size, ids.toSet().size)
    }
}
