// Stands in for Gradle, which can't be had here: it does Gradle's part in starting the plug-in,
// with the ProjectBuilder of Gradle's API, and no more.
package de.l11n.gvgp.example

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * `args[0]` is the project directory, the rest are the names of the tasks to run. A `build.gradle`
 * in that directory is applied as the build script.
 */
fun main(args: Array<String>) {
    try {
        val dir = File(args[0]).absoluteFile
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("de.l11n.gvgp")
        val buildScript = File(dir, "build.gradle")
        if (buildScript.isFile) {
            // Applied before the hooks fire, so its settings reach the plug-in.
            project.apply(mapOf("from" to buildScript))
        }
        // evaluate() looks for Gradle's module manifests, which this redistribution lacks, so the
        // after-evaluate hooks are fired as Gradle does at the end of configuration.
        (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        for (name in args.drop(1)) {
            val task = project.tasks.getByName(name)
            // Only the actions run, with no dependencies, in the order given.
            task.actions.forEach { it.execute(task) }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // A nonzero exit code reports the failure to the caller.
        exitProcess(1)
    }
    // Gradle's services leave threads that would keep the JVM alive.
    exitProcess(0)
}
