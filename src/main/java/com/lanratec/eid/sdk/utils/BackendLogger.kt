package com.lanratec.eid.sdk.utils

import timber.log.Timber

/**
 * Logger used by the backend classes. Every entry point logs through Timber, under the trees that
 * UbqSdk.enableLogging plants.
 */
object BackendLogger {

  /**
   * This method retrieves the caller of the method that is called it thus, call this to retrieve the previous caller
   * at the stack trace.
   *
   * @return String: Caller's class name (without the backend package prefix) and method name, or null if not found.
   */
  private val callerCallerClassName: String?
    get() {
      val stElements =
          Thread.currentThread().stackTrace
      var callerClassName: String? = null
      var callerMethodName: String? = null
      // Index 0 is never inspected; frames of this object and of java.lang.Thread are filtered by
      // name below.
      for (i in 1 until stElements.size) {
        val ste = stElements[i]
        val className = ste.className
        if (className == BackendLogger::class.java.name) {
          continue
        }
        if (className.startsWith("java.lang.Thread")) {
          continue
        }
        // The first frame outside this object and Thread is remembered; later frames of that same
        // class are passed over, so the walk returns only once a different class appears deeper in
        // the stack.
        if (callerClassName == null) {
          callerClassName = className
          callerMethodName = ste.methodName
        } else if (callerClassName != className) {
          // Every occurrence of the backend package is removed, so
          // "com.lanratec.eid.sdk.backend.Session" with method "open" yields "Session$open".
          return callerClassName.replace("com.lanratec.eid.sdk.backend.", "") + "$" + callerMethodName
        }
      }
      // Reached when no frame of another class follows the remembered one, or only this object's
      // and Thread frames exist.
      return null
    }

  /**
   * This method formats the message with its arguments and prefixes it with the caller's name, when known.
   *
   * @param message String with the message.
   * @param args Dynamic data to add to the message.
   */
  private fun prependMessage(message: String?, vararg args: Any?): String? {
    // The getter walks the whole stack on each read, so it is read once and reused.
    val method = callerCallerClassName
    // Without arguments the message is taken as it is, so a stray '%' in it cannot fail the call.
    val text = if (args.isEmpty()) message else message?.format(*args)
    return if (method == null) {
      // A null message gives null here, but the prefixed branch embeds the text "null" instead.
      text
    } else "$method: $text"
  }

  /**
   * Verbose entry.
   *
   * @param message The information message, with format tokens.
   * @param args The information arguments.
   */
  fun v(message: String?, vararg args: Any?) {
    Timber.v(prependMessage(message, *args))
  }

  /**
   * Verbose entry.
   *
   * @param t   Throwable with the information.
   * @param message The information message.
   */
  fun v(t: Throwable, message: String?, vararg args: Any?) {
    Timber.v(t, prependMessage(message, *args))
  }

  /**
   * Verbose entry.
   *
   * @param t The information throwable.
   */
  fun v(t: Throwable) {
    Timber.v(t)
  }

  /**
   * Debug entry.
   *
   * @param message The debug message, with format tokens.
   * @param args The debug arguments.
   */
  fun d(message: String?, vararg args: Any?) {
    Timber.d(prependMessage(message, *args))
  }

  /**
   * Debug entry.
   *
   * @param t The debug throwable.
   */
  fun d(t: Throwable) {
    Timber.d(t)
  }

  /**
   * Debug entry.
   *
   * @param t The debug throwable.
   * @param message The debug message.
   */
  fun d(t: Throwable, message: String?, vararg args: Any?) {
    Timber.d(t, prependMessage(message, *args))
  }

  /**
   * Info entry.
   *
   * @param message The information message, with format tokens.
   * @param args The info arguments.
   */
  fun i(message: String?, vararg args: Any?) {
    Timber.i(prependMessage(message, *args))
  }

  /**
   * Info entry.
   *
   * @param t   Throwable with the information.
   * @param message The information message.
   */
  fun i(t: Throwable, message: String?, vararg args: Any?) {
    Timber.i(t, prependMessage(message, *args))
  }

  /**
   * Info entry.
   *
   * @param t Throwable with the information.
   */
  fun i(t: Throwable) {
    Timber.i(t)
  }

  /**
   * Warning entry.
   *
   * @param message The warning message, with format tokens.
   * @param args The warning arguments.
   */
  fun w(message: String?, vararg args: Any?) {
    Timber.w(prependMessage(message, *args))
  }

  /**
   * Warning entry.
   *
   * @param t Throwable with the information.
   */
  fun w(t: Throwable) {
    Timber.w(t)
  }

  /**
   * Warning entry.
   *
   * @param t The warning throwable.
   * @param message The warning message.
   */
  fun w(t: Throwable, message: String?, vararg args: Any?) {
    Timber.w(t, prependMessage(message, *args))
  }

  /**
   * Error entry.
   *
   * @param message The error message, with format tokens.
   * @param args The error arguments.
   */
  fun e(message: String?, vararg args: Any?) {
    Timber.e(prependMessage(message, *args))
  }

  /**
   * Error entry.
   *
   * @param t Throwable with the information.
   */
  fun e(t: Throwable) {
    Timber.e(t)
  }

  /**
   * Error entry.
   *
   * @param t The error throwable.
   * @param message The error message.
   */
  fun e(t: Throwable, message: String?, vararg args: Any?) {
    Timber.e(t, prependMessage(message, *args))
  }

  /**
   * WTF (What a Terrible Failure) entry, to indicate a (big) problem.
   *
   * @param message The error message.
   * @param args The error arguments.
   */
  fun wtf(message: String?, vararg args: Any?) {
    Timber.wtf(prependMessage(message, *args))
  }

  /**
   * WTF (What a Terrible Failure) entry, to indicate a (big) problem.
   * @param t The error throwable.
   * @param message The error message.
   */
  fun wtf(t: Throwable, message: String?, vararg args: Any?) {
    Timber.wtf(t, prependMessage(message, *args))
  }

  /**
   * WTF (What a Terrible Failure) entry, to indicate a (big) problem.
   *
   * @param t Throwable to specify the problem's instance.
   */
  fun wtf(t: Throwable) {
    Timber.wtf(t)
  }
}
