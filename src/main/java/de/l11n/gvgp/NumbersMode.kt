package de.l11n.gvgp

/**
 * Defines how many numbers a version has: THREE gives "1.2.3", FOUR gives "1.2.3.4".
 */
enum class NumbersMode {

    /**
     * Gives the major, minor and patch numbers.
     */
    THREE,

    /**
     * Needs a named "patch" group in the version regex.
     */
    FOUR
}
