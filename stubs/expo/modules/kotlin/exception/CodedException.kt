// Stand-in for the Expo module runtime's CodedException: thrown from an AsyncFunction, it rejects the
// call's promise with its code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
