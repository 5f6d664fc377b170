/*
 * Checks that each int constant in R's nested classes resolves to a resource whose type and entry
 * names equal that class's simple name and the field's name, and pins the total at 14 constants.
 */
package net.sybetec.quickdraw

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyIdOfRResolvesToItsResourceByName() {
        val resources = ApplicationProvider.getApplicationContext<Context>().resources
        // Each field is paired with its nested class, whose simple name is the resource type
        // expected for every field in it.
        val fields = R::class.java.declaredClasses.flatMap { type -> type.declaredFields.map { type to it } }
        assertEquals(14, fields.size)
        for ((type, field) in fields) {
            val id = field.getInt(null)
            assertEquals("${type.simpleName}/${field.name}",
                "${resources.getResourceTypeName(id)}/${resources.getResourceEntryName(id)}")
        }
    }
}
