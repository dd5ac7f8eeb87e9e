package de.l11n.gvgp

/**
 * Defines the flavour of the Version.
 */
enum class VersionMode {

    RELEASE,

    BETA,

    INVALID
}
