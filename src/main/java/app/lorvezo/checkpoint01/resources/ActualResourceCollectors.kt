/*
 * Builds name-keyed lookup maps of resources on first access. The drawable and font maps are
 * filled by the per-kind collector functions, while the string, string-array and plural maps stay
 * empty. Each map is computed once by lazy and reused on every later read.
 */
package app.lorvezo.checkpoint01.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@InternalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    // The collector fills the mutable map before it is returned as a read-only Map, so every later
    // read sees all six drawables.
    mutableMapOf<String, DrawableResource>().also {
        _collectCommonMainDrawable0Resources(it)
    }
}

@InternalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().also {
    }
}

@InternalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().also {
    }
}

@InternalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().also {
    }
}

@InternalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().also {
        _collectCommonMainFont0Resources(it)
    }
}
