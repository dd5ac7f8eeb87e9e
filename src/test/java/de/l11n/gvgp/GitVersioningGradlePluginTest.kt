/*
 * Builds throwaway git repositories in a JUnit temporary directory, applies the plug-in over them
 * and checks the project version, the release checks and the tags its tasks create. Each test
 * first shapes the history with repo() and the Git helpers, then calls project(), which applies
 * the plug-in, runs the given configuration the way a build script would and then fires the
 * after-evaluate hooks. Tasks are then run with run().
 */
package de.l11n.gvgp

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.eclipse.jgit.api.Git
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Runs the plug-in as Gradle joins it: applied by its id, configured as a build script would, the
 * after-evaluate hooks fired and the task actions run.
 */
class GitVersioningGradlePluginTest {
    /**
     * JUnit hands each test a fresh empty directory, so repositories and projects never leak
     * between tests.
     */
    @TempDir
    lateinit var dir: File

    // Distinct messages keep commits made in the same second on two branches apart.
    private var commitCount = 0

    /** A repository on `main` holding the annotated tag `tag` and then `commits` commits. */
    private fun repo(dir: File = this.dir, tag: String = "v1.2", commits: Int = 2): Git {
        // The branch name "main" shows up in the expected beta versions such as
        // "1.2.2-main-SNAPSHOT".
        val git = Git.init().setDirectory(dir).setInitialBranch("main").call()
        // The tag needs a commit to point at, and the commits made after it are what the expected
        // patch numbers count.
        git.commit(1)
        git.tag(tag)
        git.commit(commits)
        return git
    }

    /**
     * No files change in these tests, so commits are only possible with empty commits allowed.
     */
    private fun Git.commit(count: Int) =
        repeat(count) { commit().setAllowEmpty(true).setMessage("commit ${++commitCount}").call() }

    private fun Git.tag(name: String) = tag().setName(name).setAnnotated(true).setMessage(name).call()

    private fun Git.switchTo(branch: String, create: Boolean = false) =
        checkout().setName(branch).setCreateBranch(create).call()

    /**
     * Yields false when no tag of that name exists, since the null ref never equals HEAD.
     */
    private fun Git.tagOnHead(name: String) =
        repository.exactRef("refs/tags/$name")?.objectId == repository.resolve("HEAD")

    private fun project(projectDir: File = dir, configure: GitVersioningExtension.() -> Unit = {}): Project {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.pluginManager.apply("de.l11n.gvgp")
        // Configuration runs before the after-evaluate hooks, in the same order a build script and
        // Gradle would use.
        project.extensions.getByType(GitVersioningExtension::class.java).configure()
        (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        return project
    }

    /**
     * The actions run directly, so task dependencies and up-to-date checks never come into play.
     */
    private fun Project.run(taskName: String) {
        val task = tasks.getByName(taskName)
        task.actions.forEach { it.execute(task) }
    }

    @Test
    fun `newest version tag reachable from the branch gives the beta version`() {
        val git = repo(commits = 0)
        git.switchTo("other", create = true)
        git.commit(1)
        git.tag("v2.0")
        git.switchTo("main")
        git.commit(2)
        git.tag("v1.1")
        // v2.0 sits only on "other" and v1.1 on HEAD is lower, so v1.2 wins; two commits follow
        // it, giving patch 2.
        assertEquals("1.2.2-main-SNAPSHOT", project().version)
    }

    @Test
    fun `release tag gives the release version, on the main branch only`() {
        val git = repo()
        git.tag("v1.2-release")
        val project = project()
        val plugin = project.plugins.getPlugin(GitVersioningGradlePlugin::class.java)
        // HEAD carries v1.2-release and two commits follow v1.2, so the version is "1.2.2" with no
        // branch or SNAPSHOT suffix.
        assertEquals("1.2.2", project.version)
        assertTrue(plugin.isReleaseVersion())
        assertTrue(plugin.isReleaseAndOnConfiguredMainBranch(project))

        git.switchTo("feature", create = true)
        // The same plug-in object answers false after the checkout, so it reads the branch when
        // called.
        assertFalse(plugin.isReleaseAndOnConfiguredMainBranch(project))
    }

    @Test
    fun `branch settings set the branch name in the version`() {
        val git = repo()
        assertEquals("1.2.2-SNAPSHOT", project { gitAddBranchNameToBetaVersion.set(false) }.version)

        git.tag("v1.2-release")
        git.switchTo("feature", create = true)
        git.commit(1)
        val project = project { gitAddBranchNameToReleaseVersionIfNotOnMain.set(true) }
        // Three commits follow v1.2, giving patch 3. The release tag is one commit behind HEAD,
        // yet no SNAPSHOT is added, and the option appends "-feature".
        assertEquals("1.2.3-feature", project.version)
    }

    @Test
    fun `FOUR numbers take the patch from the tag and count the commits in the fourth`() {
        repo(tag = "v1.2.3", commits = 4)
        val project = project {
            numbersMode.set(NumbersMode.FOUR)
            versionRegex.set(Regex("v(?<major>[0-9]+)\\.(?<minor>[0-9]+)\\.(?<patch>[0-9]+)"))
        }
        // v1.2.3 fills all three groups and the four commits after it become the fourth number.
        assertEquals("1.2.3.4-main-SNAPSHOT", project.version)
    }

    @Test
    fun `getVersion is registered on request and prints the version`() {
        repo()
        assertNull(project().tasks.findByName("getVersion"))

        val project = project { createGetVersionTask.set(true) }
        val out = ByteArrayOutputStream()
        val systemOut = System.out
        // Restored in the finally block so a failure can't leave the other tests writing into this
        // buffer.
        System.setOut(PrintStream(out, true))
        try {
            project.run("getVersion")
        } finally {
            System.setOut(systemOut)
        }
        assertEquals("1.2.2-main-SNAPSHOT", out.toString().trim())
    }

    @Test
    fun `tagReleaseVersion tags a release once and reuses the tag`() {
        val git = repo()
        project().run("tagReleaseVersion")
        // Without a release tag, the task creates no "release-" tag.
        assertTrue(git.tagList().call().none { it.name.startsWith("refs/tags/release-") })

        git.tag("v1.2-release")
        project().run("tagReleaseVersion")
        project().run("tagReleaseVersion")
        // A second run on the same commit raises no error and leaves the tag on HEAD.
        assertTrue(git.tagOnHead("release-1.2.2"))

        val withoutTask = project { createTaskForTagReleaseVersions.set(false) }
        assertNull(withoutTask.tasks.findByName("tagReleaseVersion"))
    }

    @Test
    fun `tagBetaVersion tags a beta`() {
        val git = repo()
        project { createTaskForTagBetaVersions.set(true) }.run("tagBetaVersion")
        assertTrue(git.tagOnHead("beta-1.2.2-main-SNAPSHOT"))
    }

    @Test
    fun `sanity check requires the named groups`() {
        repo()
        val noMajor = assertThrows(IllegalArgumentException::class.java) {
            // The first group is there but unnamed, which the check rejects.
            project { versionRegex.set(Regex("v([0-9]+)\\.(?<minor>[0-9]+)")) }
        }
        assertEquals("please specify \"?<major>\" grouping in regex", noMajor.message)
        val noPatch = assertThrows(IllegalArgumentException::class.java) {
            // Only FOUR is set, so the default regex lacks a "patch" group.
            project { numbersMode.set(NumbersMode.FOUR) }
        }
        assertEquals("please specify \"?<patch>\" grouping in regex", noPatch.message)
    }

    @Test
    fun `no repository gives version 0_0_0`() {
        // The temporary directory holds no repository at all.
        assertEquals("0.0.0", project().version)
    }

    @Test
    fun `gitDirectory points at a repository elsewhere`() {
        val repoDir = File(dir, "repo")
        repo(repoDir)
        // The project directory must exist before ProjectBuilder uses it, and the repository lives
        // beside it.
        val project = project(File(dir, "project").apply { mkdir() }) { gitDirectory.set(repoDir) }
        assertEquals("1.2.2-main-SNAPSHOT", project.version)
    }
}
