package de.l11n.gvgp

import java.io.File
import org.gradle.api.provider.Property

/**
 * Implemented by Gradle at runtime through extensions.create, so properties are read lazily via
 * get() after evaluation.
 */
@Suppress("PropertyName")
interface GitVersioningExtension {
    /**
     * The prefix for release versions.
     * For example "v" for versions like "v1.0".
     *
     * The default value is a "v".
     */
    val versionPrefix: Property<String>
    /**
     * The release identifier.
     *
     * The default value is "release".
     */
    val releaseIdentifier: Property<String>
    /**
     * This can specify the git directory (which contains the `.git/` folder)
     *
     * The default value is the project root directory.
     * */
    val gitDirectory: Property<File>
    /**
     * The default name for the main branch in a git repository.
     *
     * The default value is "main".
     */
    val gitMainBranch: Property<String>
    /**
     * The flag to add information about the branch a beta version has been created in.
     *
     * The default value is `true`.
     */
    val gitAddBranchNameToBetaVersion: Property<Boolean>
    /**
     * The flag to add information about the branch a release version has been created in,
     * if it has not been created on the configured main branch.
     *
     * The default value is `false`.
     */
    val gitAddBranchNameToReleaseVersionIfNotOnMain: Property<Boolean>
    /**
     * The NumberDigits mode determines how many numbers can be grouped in the regex.
     *
     * The default value is `THREE`
     */
    val numbersMode: Property<NumbersMode>
    /**
     * The regex for tags to parse the version data from.
     *
     * The default value is "v(?<major>[0-9]+)\\.(?<minor>[0-9]+)"
     */
    val versionRegex: Property<Regex>
    /**
     * A flag to determine if a simple task should be created to print the current version.
     *
     * The default value is `false`
     */
    val createGetVersionTask: Property<Boolean>
    /**
     * A flag to determine if a task should be created to tag the current head as the next version
     *
     * The default value is `true`
     */
    val createTaskForTagReleaseVersions: Property<Boolean>
    /**
     * If the tag task is enabled this property defines the prefix used for the new tag
     *
     * The default value is `release`
     */
    val prefixForTagReleaseVersions: Property<String>
    /**
     * A flag to determine if a task should be created to tag the current head as the next version
     *
     * The default value is `false`
     */
    val createTaskForTagBetaVersions: Property<Boolean>
    /**
     * If the "tag beta" task is enabled this property defines the prefix used for the new tag
     *
     * The default value is `beta`
     */
    val prefixForTagBetaVersions: Property<String>

    /**
     * Defaults applied as conventions by the plugin's initializeExtension; a build script value
     * set on a property replaces its default.
     */
    companion object {
        const val DEFAULT_VERSION_PREFIX = "v"
        const val DEFAULT_MAIN_BRANCH_NAME = "main"
        const val DEFAULT_ADD_BRANCH_NAME_TO_BETA_VERSION = true
        const val DEFAULT_ADD_BRANCH_NAME_TO_RELEASE_VERSION = false
        const val DEFAULT_RELEASE_IDENTIFIER = "release"
        const val DEFAULT_CREATE_GET_VERSION_TASK = false
        const val DEFAULT_CREATE_TASK_FOR_TAG_RELEASE_VERSION = true
        const val DEFAULT_PREFIX_TAG_RELEASE_VERSION = "release"
        const val DEFAULT_CREATE_TASK_FOR_TAG_BETA_VERSION = false
        const val DEFAULT_PREFIX_TAG_BETA_VERSION = "beta"
        // With THREE only the major and minor groups are checked by sanityCheck; FOUR also
        // requires a patch group in the regex.
        val DEFAULT_NUMBERS_MODE = NumbersMode.THREE
        // Matches tags such as "v1.2", capturing major 1 and minor 2; the named groups are what
        // sanityCheck looks for.
        val DEFAULT_VERSION_REGEX = Regex("v(?<major>[0-9]+)\\.(?<minor>[0-9]+)")
    }
}
