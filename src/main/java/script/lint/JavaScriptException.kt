package script.lint

/** A profile script failed to run or returned a value of the wrong kind. */
class JavaScriptException : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
