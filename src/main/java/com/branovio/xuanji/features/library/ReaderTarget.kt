/*
 * Identifies a catalog book to open, optionally at a section and paragraph.
 */
package com.branovio.xuanji.features.library

internal data class ReaderTarget(val book: SutraLibraryService.CatalogBook, val sectionId: String? = null, val paragraph: Int? = null)
