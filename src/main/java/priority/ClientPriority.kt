/*
 * Request priorities; ClientRequest defaults to DEFAULT, and shutdown requests are queued as
 * HIGHEST.
 */
package priority

enum class ClientPriority { DEFAULT, HIGHEST }
