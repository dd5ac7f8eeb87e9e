/*
 * Holds one parsed version (major, minor, patch count, build number, commit hash and mode), orders
 * versions and renders them as a version string. compareTo supplies the ordering used to pick the
 * greatest tag: numbers first, then RELEASE above BETA, with NoValidGitVersionInfo below every
 * real version. getVersionString reads the extension to decide whether a fourth number and branch
 * or SNAPSHOT suffixes appear.
 */
package de.l11n.gvgp

// FIXME There is no consistency checking here...
internal open class GitVersionInfo(
        val major: Int,
        val minor: Int,
        val patchCount: Int,
        val buildNumber: Int,
        val hash: String,
        val mode: VersionMode
) {
    open fun compareTo(other: GitVersionInfo): Int {
        if (other is NoValidGitVersionInfo) {
            return 1
        }

        var res: Int

        res = (major - other.major)
        if (res != 0) {
            return res
        }

        res = (minor - other.minor)
        if (res != 0) {
            return res
        }

        res = (patchCount - other.patchCount)
        if (res != 0) {
            return res
        }

        res = (buildNumber - other.buildNumber)
        if (res != 0) {
            return res
        }

        if (mode == VersionMode.RELEASE && mode != other.mode) {
            return 1
        }

        if (mode == VersionMode.BETA && mode != other.mode) {
            return -1
        }

        return 0
    }

    fun getVersionString(
            extension: GitVersioningExtension,
            currentBranch: String
    ): String = major.toString() +
            ".$minor" +
            ".$patchCount" +
            (
                    when {
                        extension.numbersMode.get() == NumbersMode.FOUR -> {
                            ".$buildNumber"
                        }
                        else -> ""
                    }
                    ) +
            (
                    when (mode) {
                        VersionMode.BETA -> {
                            (
                                    when (extension.gitAddBranchNameToBetaVersion.get()) {
                                        true -> "-$currentBranch"
                                        false -> ""
                                    }
                                    ) +
                                    "-SNAPSHOT"
                        }
                        VersionMode.RELEASE -> {
                            when (extension.gitAddBranchNameToReleaseVersionIfNotOnMain.get()) {
                                true -> {
                                    when (extension.gitMainBranch.get() == currentBranch) {
                                        false -> "-$currentBranch"
                                        true -> ""
                                    }
                                }

                                false -> ""
                            }
                        }
                        else -> ""
                    }
                    )

    /**
     * Singleton meaning no version, with zero fields and INVALID mode; it equals only itself and
     * sorts below any other value.
     */
    object NoValidGitVersionInfo : GitVersionInfo(0, 0, 0, 0, "noHash", VersionMode.INVALID) {
        override fun compareTo(other: GitVersionInfo): Int {
            if (other !is NoValidGitVersionInfo) {
                return -1
            }
            return 0
        }
    }

    companion object {
        /**
         * Picks whichever number holds the describe commit count: patchCount in THREE mode and
         * buildNumber otherwise, matching how parseVersionFromDescription assigns it.
         */
        internal fun getCommitsSince(
                patchCount: Int,
                buildNumber: Int,
                extension: GitVersioningExtension
        ) =
                when {
                    extension.numbersMode.get() == NumbersMode.THREE -> patchCount
                    else -> buildNumber

                }
    }
}
