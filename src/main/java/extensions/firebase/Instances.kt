/*
 * Declares an empty singleton that acts as a receiver for extension functions.
 */
package extensions.firebase

object Instances
