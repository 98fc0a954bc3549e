/*
 * Each constant's keyword holds the word exactly as JavaScript spells it, case included (NaN,
 * Infinity); the constant's own name is only its upper-case form.
 */
package scripting

/**
 * Words a device property may not be named after: its name becomes a JavaScript variable in profile scripts.
 */
enum class ReservedKeyword(val keyword: String) {
    BREAK("break"), CASE("case"), CATCH("catch"), CLASS("class"), CONST("const"), CONTINUE("continue"),
    DEBUGGER("debugger"), DEFAULT("default"), DELETE("delete"), DO("do"), ELSE("else"), ENUM("enum"),
    EXPORT("export"), EXTENDS("extends"), FALSE("false"), FINALLY("finally"), FOR("for"), FUNCTION("function"),
    IF("if"), IMPLEMENTS("implements"), IMPORT("import"), IN("in"), INSTANCEOF("instanceof"), INTERFACE("interface"),
    LET("let"), NEW("new"), NULL("null"), PACKAGE("package"), PRIVATE("private"), PROTECTED("protected"),
    PUBLIC("public"), RETURN("return"), STATIC("static"), SUPER("super"), SWITCH("switch"), THIS("this"),
    THROW("throw"), TRUE("true"), TRY("try"), TYPEOF("typeof"), VAR("var"), VOID("void"), WHILE("while"),
    /**
     * arguments and eval are not keywords, but strict-mode code may not bind them, and undefined,
     * NaN and Infinity are non-writable properties of the global object.
     */
    WITH("with"), YIELD("yield"), AWAIT("await"), ARGUMENTS("arguments"), EVAL("eval"),
    UNDEFINED("undefined"), NAN("NaN"), INFINITY("Infinity")
}
