package de.l11n.gvgp.extensions

import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Ref

/**
 * Returns the tag's name without the "refs/tags/" prefix, e.g. "refs/tags/v1.2" gives "v1.2".
 */
fun getNameTrimmedTagPrefix(ref: Ref): String = ref.name.removePrefix(Constants.R_TAGS)
