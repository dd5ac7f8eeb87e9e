/*
 * Finds the highest version tag reachable from the current Git branch and creates tags. The
 * constructor locates a repository from a directory and leaves git null when none is found;
 * getVersionData and currentBranch check for that, while the other entry points assume a
 * repository. getVersionData lists the tags whose commits are reachable from the branch head and
 * keeps those whose trimmed name matches the extension's version regex. It then runs git describe
 * for each tag, parses the text into a GitVersionInfo and picks the greatest. A second describe
 * against a release-tag pattern decides between BETA and RELEASE.
 */
package de.l11n.gvgp

import de.l11n.gvgp.extensions.getNameTrimmedTagPrefix
import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.JGitInternalException
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.gradle.api.Project
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class GitTagger {
    /**
     * Null when no repository was found; getVersionData and currentBranch handle that, but every
     * method using git!! requires a repository.
     */
    private val git: Git?

    internal constructor(project: Project) : this(project.rootDir)

    internal constructor(dirToUse: File) {
        git = try {
            val repo = FileRepositoryBuilder()
                    .findGitDir(dirToUse)
                    .let {
                        // findGitDir leaves gitDir null when no Git directory is found from
                        // dirToUse upward, so this case becomes the logged error below instead of
                        // building a repository.
                        if (it.gitDir == null) {
                            throw GitVersioningException(ERROR_MSG_NO_VALID_REPOSITORY)
                        }
                        it.build()
                    }

            Git.wrap(repo)
        } catch (e: GitVersioningException) {
            // Only this exception is swallowed, so the instance stays usable and getVersionData
            // reports NoValidGitVersionInfo.
            logger.error(ERROR_MSG_NO_VALID_REPOSITORY, e)
            null
        }
    }

    internal fun getVersionData(extension: GitVersioningExtension): GitVersionInfo {
        if (git == null) {
            return GitVersionInfo.NoValidGitVersionInfo
        }

        return getMostRecentVersionFromCurrentBranch(extension)
    }

    /**
     * Sorting ascending with GitVersionInfo.compareTo puts the greatest version last; an empty
     * list falls back to NoValidGitVersionInfo.
     */
    private fun getMostRecentVersionFromCurrentBranch(
            extension: GitVersioningExtension
    ): GitVersionInfo = fetchAllVersionsFromCurrentBranch(extension)
        .sortedWith(GitVersionInfo::compareTo)
        .lastOrNull()
        ?: GitVersionInfo.NoValidGitVersionInfo

    /**
     * Keeps only tags whose commit is the head of refs/heads/<current branch> or one of its
     * ancestors, so tags on other branches are ignored.
     */
    private fun fetchAllTagsFromCurrentBranch(): List<Ref> = try {
        RevWalk(git!!.repository)
                .use { revwalk: RevWalk ->
                    git
                            .repository
                            .branch
                            .let {
                                revwalk.parseCommit(
                                        git
                                                .repository
                                                .resolve("refs/heads/$it")
                                )
                            }
                            .let { headCommit ->
                                git
                                        .tagList()
                                        .call()
                                        .filter {
                                            revwalk.isMergedInto(
                                                    revwalk.parseCommit(it.objectId),
                                                    headCommit
                                            )
                                        }
                            }
                }
    } catch (e: NullPointerException) {
        emptyList()
    }

    /**
     * Runs a pipeline of tag filter, then describe and parse, then drop; the result is unordered
     * and may be empty.
     */
    private fun fetchAllVersionsFromCurrentBranch(
            extension: GitVersioningExtension
    ): List<GitVersionInfo> = fetchAllTagsFromCurrentBranch()
        .filter {
            checkIfRefIsVersion(
                    it,
                    extension
            )
        }
        .map {
            getVersionWithRef(
                    it,
                    extension
            )
        }
        .filter {
            // Drops tags whose describe failed, found nothing, or produced text that did not
            // parse.
            it !is GitVersionInfo.NoValidGitVersionInfo
        }

    private fun getVersionWithRef(
            ref: Ref,
            extension: GitVersioningExtension
    ): GitVersionInfo {
        // With setLong(true), describe prints <tag>-<count>-g<hash> even when HEAD is on the tag
        // itself, and both regexes in this class depend on that shape.
        val description = try {
            git!!
                    .describe()
                    .setLong(true)
                    .setMatch(getNameTrimmedTagPrefix(ref))
                    .call()
        } catch (e: JGitInternalException) {
            logger.error("Failed to execute git.describe for ref \"${ref.name}\". No valid Version", e)
            return GitVersionInfo.NoValidGitVersionInfo
        }

        if (description == null) {
            logger.info("No version tag found for ref \"${ref.name}\". No valid version")
            return GitVersionInfo.NoValidGitVersionInfo
        }

        return parseVersionFromDescription(
                description,
                extension
        )
    }

    private fun parseVersionFromDescription(
            description: String,
            extension: GitVersioningExtension
    ): GitVersionInfo {
        val noValidVersion = GitVersionInfo.NoValidGitVersionInfo
        // Appends the describe suffix to the version regex; the commit count lands in buildNumber
        // in FOUR mode and in patch otherwise. For example, with a version pattern capturing major
        // and minor, 1.2-5-gabc123 in THREE mode gives major 1, minor 2, patch 5 and hash abc123.
        val regex =
                (
                        extension
                                .versionRegex.get().pattern +
                                (
                                        if (extension.numbersMode.get() == NumbersMode.FOUR) {
                                            "-(?<buildNumber>[0-9]+)"
                                        } else {
                                            "-(?<patch>[0-9]+)"
                                        }
                                        ) +
                                "-g(?<hash>[a-fA-F\\d]*)"
                        ).toRegex()

        val matchResult = regex
                .matchEntire(description)
                ?: return noValidVersion

        val major = matchResult
                .groups["major"]
                ?.value
                ?.toInt()
                ?: return noValidVersion
        val minor = matchResult
                .groups["minor"]
                ?.value
                ?.toInt()
                ?: return noValidVersion
        // An unmatched patch group counts as 0 rather than rejecting the version.
        val patch = matchResult
                .groups["patch"]
                ?.value
                ?.toInt() ?: 0
        val buildNumber = try {
            matchResult
                    .groups["buildNumber"]
                    ?.value
                    ?.toInt()
                    ?: 0
        } catch (e: IllegalArgumentException) {
            // a missing buildNumber group or an unparsable number falls back to 0
            0
        }
        val hash = matchResult
                .groups["hash"]
                ?.value
                ?: return noValidVersion

        // The mode compares commits since this version tag with commits since the matching release
        // tag. For example, 3 against 5 gives 3 < 5 and so BETA. When no release tag is found the
        // count is Int.MAX_VALUE, which also yields BETA.
        return GitVersionInfo(
                major = major,
                minor = minor,
                patchCount = patch,
                buildNumber = buildNumber,
                hash = hash,
                mode = if (
                        GitVersionInfo.getCommitsSince(
                                patch,
                                buildNumber,
                                extension
                        ) < getCommitCountFromMatchingReleaseTag(
                                description,
                                extension
                        )
                ) VersionMode.BETA else VersionMode.RELEASE
        )
    }

    /**
     * Uses find on the trimmed tag name, not matchEntire, so surrounding text is tolerated. It
     * requires major and minor groups, plus patch in FOUR mode, each present as text that converts
     * to an Int.
     */
    private fun checkIfRefIsVersion(
            ref: Ref,
            extension: GitVersioningExtension
    ): Boolean {
        val result =
                extension
                        .versionRegex
                        .get()
                        .find(getNameTrimmedTagPrefix(ref))
                        ?: return false

        result.groups["major"]?.value?.toInt()
                ?: return false
        result.groups["minor"]?.value?.toInt()
                ?: return false

        if (extension.numbersMode.get() == NumbersMode.FOUR) {
            result.groups["patch"]?.value?.toInt()
                    ?: return false
        }

        return true
    }

    /**
     * Looks for a tag named <version text found in description>-<releaseIdentifier> and returns
     * how many commits the head is past it. For example, version text 1.2 and identifier release
     * give the pattern 1.2-release. Int.MAX_VALUE stands for undeterminable and forces BETA.
     */
    private fun getCommitCountFromMatchingReleaseTag(
            description: String,
            extension: GitVersioningExtension
    ): Int {
        val releaseIdentifier = extension.releaseIdentifier.get()
        // The !! assumes the version regex matches the description, which holds for descriptions
        // that already passed parseVersionFromDescription.
        val releaseTagDescription =
                "${extension.versionRegex.get().find(description)!!.value}-$releaseIdentifier"

        val releaseTag = try {
            git!!
                    .describe()
                    .setLong(true)
                    .setMatch(releaseTagDescription)
                    .call()
        } catch (e: JGitInternalException) {
            logger.error("failed to execute git.describe to determine last release tag. Enforce Beta build")
            return Int.MAX_VALUE
        }

        if (releaseTag == null) {
            logger.info("there is no release tag committed yet. Enforce Beta build")
            return Int.MAX_VALUE
        }

        val releaseRegex =
                "$releaseTagDescription-(?<patch>[0-9]+)-g[a-fA-F\\d]*"
                        .toRegex()
        // The count is read only when the whole describe output has the expected shape; anything
        // else falls back to Int.MAX_VALUE.
        return releaseRegex
                .matchEntire(releaseTag)
                ?.let {
                    it.groups["patch"]!!.value.toInt()
                }
                ?: Int.MAX_VALUE
    }

    /**
     * Returns the existing Ref when a tag whose trimmed name equals tagName already exists,
     * ignoring annotated in that case; otherwise it creates the tag on HEAD.
     */
    internal fun createTag(
            tagName: String,
            annotated: Boolean
    ): Ref {
        fun createRealTag(tagName: String, annotated: Boolean) =
                git!!
                        .tag()
                        .setAnnotated(annotated)
                        .setName(tagName)
                        .call()

        return git!!
                .tagList()
                .call()
                .firstOrNull { r ->
                    getNameTrimmedTagPrefix(r) == tagName
                }
                ?: createRealTag(tagName, annotated)
    }

    /**
     * Falls back to the fixed text NO_VALID_BRANCH when there is no repository or no branch.
     */
    internal val currentBranch: String get() {
        return git?.repository?.branch ?: "NO_VALID_BRANCH"
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(GitTagger::class.java)

        private const val ERROR_MSG_NO_VALID_REPOSITORY = "No valid git repository. Use \"git init\" to initialize one"
    }
}
