/*
 * Maps names to runners process-wide; BuildRunner.create locks this plain HashMap around each
 * lookup.
 */
package builds

import runner.BuildRunner

object BuildCache {
    val cache = HashMap<String, BuildRunner>()
}
