/*
 * Declares each bundled drawable as a lazily built DrawableResource with a single qualifier-free
 * variant, whose path sits under the shared MD prefix, and registers them all in a map the caller
 * supplies. Each resource id carries a drawable: prefix, while its map key is the bare name.
 */
@file:OptIn(InternalResourceApi::class)

package app.lorvezo.checkpoint01.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This must match the prefix that Res prepends in readBytes and getUri, so both ways of loading
 * reach the same packaged directory.
 */
private const val MD = "composeResources/app.lorvezo.checkpoint01.resources/"

internal val Res.drawable.bb001_splash: DrawableResource by lazy {
      DrawableResource("drawable:bb001_splash", setOf(
          ResourceItem(setOf(), "${MD}drawable/bb001_splash.png", -1, -1),
      ))
    }

internal val Res.drawable.cp02_background: DrawableResource by lazy {
      DrawableResource("drawable:cp02_background", setOf(
          ResourceItem(setOf(), "${MD}drawable/cp02_background.png", -1, -1),
      ))
    }

internal val Res.drawable.home_event: DrawableResource by lazy {
      DrawableResource("drawable:home_event", setOf(
          ResourceItem(setOf(), "${MD}drawable/home_event.png", -1, -1),
      ))
    }

internal val Res.drawable.home_master_event: DrawableResource by lazy {
      // This file's extension is jpg, unlike the png drawables, and it must match the packaged
      // file name.
      DrawableResource("drawable:home_master_event", setOf(
          ResourceItem(setOf(), "${MD}drawable/home_master_event.jpg", -1, -1),
      ))
    }

internal val Res.drawable.home_master_match: DrawableResource by lazy {
      DrawableResource("drawable:home_master_match", setOf(
          ResourceItem(setOf(), "${MD}drawable/home_master_match.jpg", -1, -1),
      ))
    }

internal val Res.drawable.home_stadium: DrawableResource by lazy {
      DrawableResource("drawable:home_stadium", setOf(
          ResourceItem(setOf(), "${MD}drawable/home_stadium.png", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Reading each property triggers its lazy creation, so filling the map builds all six resources.
  // A repeated key would overwrite the earlier entry.
  map.put("bb001_splash", Res.drawable.bb001_splash)
  map.put("cp02_background", Res.drawable.cp02_background)
  map.put("home_event", Res.drawable.home_event)
  map.put("home_master_event", Res.drawable.home_master_event)
  map.put("home_master_match", Res.drawable.home_master_match)
  map.put("home_stadium", Res.drawable.home_stadium)
}
