/*
 * Only Ready carries data, the loaded catalog, and Failed holds no error detail.
 */
package com.branovio.xuanji.features.library

/** 目录加载态。 */
internal sealed interface CatalogLoadState {
  data object Loading : CatalogLoadState
  data class Ready(val catalog: SutraLibraryService.Catalog) : CatalogLoadState
  data object Failed : CatalogLoadState
}
