/*
 * Wires git-derived versioning into a Gradle project: on apply it registers the "gitVersioning"
 * extension and gives every property a convention, then defers the rest to afterEvaluate so values
 * from the build script are in place. After evaluation it checks the regex, builds a GitTagger on
 * the configured directory, derives version info, assigns project.version and registers the
 * optional tasks. The lateinit fields versionInfo and gitTagger are shared by those tasks and the
 * public query methods, and reading them before afterEvaluate has run throws
 * UninitializedPropertyAccessException.
 */
package de.l11n.gvgp

import org.gradle.api.Plugin
import org.gradle.api.Project

class GitVersioningGradlePlugin : Plugin<Project> {

    /**
     * Assigned only in setProjectVersion, either from the tagger or from the NoValidGitVersionInfo
     * fallback.
     */
    private lateinit var versionInfo: GitVersionInfo
    private lateinit var gitTagger: GitTagger

    override fun apply(project: Project) {

        val extension = project.extensions.create(
            GitVersioningGradlePlugin.EXTENSION_NAME,
            GitVersioningExtension::class.java
        )

        initializeExtension(project, extension)

        // Running here rather than directly in apply means user settings already override the
        // conventions set above.
        project.afterEvaluate {
            sanityCheck(extension)

            // Must precede setProjectVersion, which reads both getVersionData and currentBranch
            // from this tagger.
            gitTagger = GitTagger(extension.gitDirectory.get())
            setProjectVersion(project, extension)
            createGetVersionTask(project, extension)
            createTagReleaseVersionTask(project, extension)
            createTagBetaVersionTask(project, extension)
        }
    }

    private fun createTagReleaseVersionTask(project: Project, extension: GitVersioningExtension) {
        // The flag and prefix are read once after evaluation, so later changes to them have no
        // effect on task registration.
        if (!extension.createTaskForTagReleaseVersions.get()) return
        val releaseTagPrefix = extension.prefixForTagReleaseVersions.get()

        project.tasks.register(TASK_TAG_RELEASE_VERSION_NAME) {
            group = TASK_GROUPING
            doLast {
                // In BETA or INVALID mode the task runs but creates no tag and reports nothing.
                if (versionInfo.mode == VersionMode.RELEASE) {
                    val version = versionInfo.getVersionString(
                        extension,
                        gitTagger.currentBranch
                    )
                    // Tag name joins prefix and version with a hyphen, e.g. prefix "release" and
                    // version "1.2.3" give "release-1.2.3".
                    gitTagger.createTag("$releaseTagPrefix-$version", false)
                }
            }
        }
    }

    private fun createTagBetaVersionTask(project: Project, extension: GitVersioningExtension) {
        if (!extension.createTaskForTagBetaVersions.get()) return
        val betaTagPrefix = extension.prefixForTagBetaVersions.get()

        project.tasks.register(TASK_TAG_BETA_VERSION_NAME) {
            group = TASK_GROUPING
            doLast {
                // Only BETA mode creates a tag; other modes make the task a silent no-op.
                if (versionInfo.mode == VersionMode.BETA) {
                    val version = versionInfo.getVersionString(
                        extension,
                        gitTagger.currentBranch
                    )
                    gitTagger.createTag("$betaTagPrefix-$version", false)
                }
            }
        }
    }

    private fun createGetVersionTask(project: Project, extension: GitVersioningExtension) {
        if (extension.createGetVersionTask.get()) {
            project.tasks.register(TASK_GET_VERSION_NAME) {
                group = TASK_GROUPING
                doLast {
                    // Prints the value assigned in setProjectVersion, not a freshly computed
                    // version.
                    println(project.version)
                }
            }
        }
    }

    /**
     * Returns if this is a release version.
     */
    fun isReleaseVersion(): Boolean {
        return versionInfo.mode == VersionMode.RELEASE
    }

    /**
     * Returns if this is a release version AND on the configured main branch.
     */
    fun isReleaseAndOnConfiguredMainBranch(extension: GitVersioningExtension): Boolean {
        // Exact string match: with gitMainBranch "main", a release on "master" returns false.
        if (isReleaseVersion() && gitTagger.currentBranch == extension.gitMainBranch.get()) {
            return true
        }
        return false
    }

    /**
     * Convenience overload that finds the registered extension by type before delegating.
     */
    fun isReleaseAndOnConfiguredMainBranch(project: Project): Boolean {
        val extension = project.extensions.getByType(GitVersioningExtension::class.java)
        return isReleaseAndOnConfiguredMainBranch(extension)
    }

    private fun setProjectVersion(project: Project, extension: GitVersioningExtension) {
        // Only GitVersioningException is caught; it is printed and replaced by
        // NoValidGitVersionInfo so configuration continues, while any other exception fails the
        // build.
        versionInfo = try {
            gitTagger.getVersionData(extension)
        } catch (e: GitVersioningException) {
            println(e.message)
            e.printStackTrace()
            GitVersionInfo.NoValidGitVersionInfo
        }

        // Runs even after the fallback, so project.version is always set to whatever string the
        // chosen info yields.
        project.version = versionInfo.getVersionString(extension, gitTagger.currentBranch)
    }

    private fun initializeExtension(project: Project, extension: GitVersioningExtension) {
        // Conventions apply only when the build script leaves a property unset.
        extension.versionPrefix.convention(GitVersioningExtension.DEFAULT_VERSION_PREFIX)
        // Defaults to the root project directory, so in a multi-project build every subproject
        // reads the same repository.
        extension.gitDirectory.convention(project.rootDir)
        extension.gitMainBranch.convention(GitVersioningExtension.DEFAULT_MAIN_BRANCH_NAME)
        extension.gitAddBranchNameToBetaVersion.convention(
            GitVersioningExtension.DEFAULT_ADD_BRANCH_NAME_TO_BETA_VERSION
        )
        extension.gitAddBranchNameToReleaseVersionIfNotOnMain.convention(
            GitVersioningExtension.DEFAULT_ADD_BRANCH_NAME_TO_RELEASE_VERSION
        )
        extension.releaseIdentifier.convention(
            GitVersioningExtension.DEFAULT_RELEASE_IDENTIFIER
        )
        extension.versionRegex.convention(
            GitVersioningExtension.DEFAULT_VERSION_REGEX
        )
        extension.numbersMode.convention(
            GitVersioningExtension.DEFAULT_NUMBERS_MODE
        )
        extension.createGetVersionTask.convention(
            GitVersioningExtension.DEFAULT_CREATE_GET_VERSION_TASK
        )
        extension.createTaskForTagReleaseVersions.convention(
            GitVersioningExtension.DEFAULT_CREATE_TASK_FOR_TAG_RELEASE_VERSION
        )
        extension.prefixForTagReleaseVersions.convention(
            GitVersioningExtension.DEFAULT_PREFIX_TAG_RELEASE_VERSION
        )
        extension.createTaskForTagBetaVersions.convention(
            GitVersioningExtension.DEFAULT_CREATE_TASK_FOR_TAG_BETA_VERSION
        )
        extension.prefixForTagBetaVersions.convention(
            GitVersioningExtension.DEFAULT_PREFIX_TAG_BETA_VERSION
        )
    }

    companion object {
        const val EXTENSION_NAME = "gitVersioning"
        const val TASK_GET_VERSION_NAME = "getVersion"
        const val TASK_TAG_RELEASE_VERSION_NAME = "tagReleaseVersion"
        const val TASK_TAG_BETA_VERSION_NAME = "tagBetaVersion"
        const val TASK_GROUPING = "gitVersioning"

        /**
         * Checks the pattern text for the group markers rather than compiling groups, and require
         * throws IllegalArgumentException to fail the build. Example: the default regex passes in
         * THREE mode but fails in FOUR mode because it lacks "?<patch>".
         */
        fun sanityCheck(extension: GitVersioningExtension) {
            require(extension.versionRegex.get().pattern.contains("?<major>")) {
                "please specify \"?<major>\" grouping in regex"
            }
            require(extension.versionRegex.get().pattern.contains("?<minor>")) {
                "please specify \"?<minor>\" grouping in regex"
            }
            if (extension.numbersMode.get() == NumbersMode.FOUR) {
                require(extension.versionRegex.get().pattern.contains("?<patch>")) {
                    "please specify \"?<patch>\" grouping in regex"
                }
            }
        }
    }
}
