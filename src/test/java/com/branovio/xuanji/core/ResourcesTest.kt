/*
 * Reflects over the generated R classes and checks every int field against the resource table, so
 * a renamed or missing resource makes this test fail. Drawables, mipmaps and fonts are also
 * decoded to prove that each one loads.
 */
package com.branovio.xuanji.core

import android.graphics.BitmapFactory
import androidx.core.content.res.ResourcesCompat
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class ResourcesTest {
    @Test
    fun everyIdOfRNamesItsResourceAndEachDrawableAndFontLoads() {
        val resources = RuntimeEnvironment.getApplication().resources
        val types = listOf(R.mipmap::class.java, R.string::class.java, R.color::class.java, R.drawable::class.java,
            R.font::class.java, R.style::class.java, R.xml::class.java)
        for (type in types) {
            // Only primitive int fields are taken as resource ids.
            for (field in type.declaredFields.filter { it.type == Int::class.javaPrimitiveType }) {
                val id = field.getInt(null)
                // Style entry names keep their dots while the generated field names use
                // underscores, so dots are swapped before comparing; Theme.App, for example,
                // becomes Theme_App.
                assertEquals("${type.simpleName}.${field.name}", field.name,
                    resources.getResourceEntryName(id).let { if (type == R.style::class.java) it.replace('.', '_') else it })
                when (type) {
                    R.drawable::class.java, R.mipmap::class.java ->
                        assertNotNull(field.name, BitmapFactory.decodeResource(resources, id))
                    R.font::class.java -> assertNotNull(field.name, ResourcesCompat.getFont(RuntimeEnvironment.getApplication(), id))
                }
            }
        }
    }
}
