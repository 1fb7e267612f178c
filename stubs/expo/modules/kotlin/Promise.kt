// Stand-in for the Expo module runtime's Promise (expo-modules-core runs on no JVM): how an
// AsyncFunction settles the promise that JavaScript awaits.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
