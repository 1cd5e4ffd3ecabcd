/*
 * Declares the three bundled TrueType fonts as lazily created FontResource values, each with one
 * qualifier-free variant, and copies them into a caller's map keyed by bare name.
 */
@file:OptIn(InternalResourceApi::class)

package app.lorvezo.checkpoint01.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This constant is private, so each generated file holds its own copy, and it must stay equal to
 * the prefix used in Res.
 */
private const val MD = "composeResources/app.lorvezo.checkpoint01.resources/"

internal val Res.font.barlow_condensed_bold: FontResource by lazy {
      FontResource("font:barlow_condensed_bold", setOf(
          ResourceItem(setOf(), "${MD}font/barlow_condensed_bold.ttf", -1, -1),
      ))
    }

internal val Res.font.barlow_regular: FontResource by lazy {
      FontResource("font:barlow_regular", setOf(
          ResourceItem(setOf(), "${MD}font/barlow_regular.ttf", -1, -1),
      ))
    }

internal val Res.font.barlow_semibold: FontResource by lazy {
      FontResource("font:barlow_semibold", setOf(
          ResourceItem(setOf(), "${MD}font/barlow_semibold.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys drop the font: prefix that the resource ids carry.
  map.put("barlow_condensed_bold", Res.font.barlow_condensed_bold)
  map.put("barlow_regular", Res.font.barlow_regular)
  map.put("barlow_semibold", Res.font.barlow_semibold)
}
