package de.l11n.gvgp

/**
 * Thrown when the git versioning cannot work, e.g. without a valid git repository.
 */
class GitVersioningException(message: String) : Exception(message)
