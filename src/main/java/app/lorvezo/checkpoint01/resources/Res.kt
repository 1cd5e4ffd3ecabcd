/*
 * Acts as the root object whose nested kind objects receive the generated resource properties. It
 * also resolves relative paths, such as drawable/home_event.png, under the package's
 * composeResources folder for raw byte reads and URIs.
 */
package app.lorvezo.checkpoint01.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/app.lorvezo.checkpoint01.resources/" + path)

  fun getUri(path: String): String =
      getResourceUri("composeResources/app.lorvezo.checkpoint01.resources/" + path)

  internal object array
  internal object drawable
  internal object font
  internal object plurals
  internal object string
}
