/*
 * Builds its list from the JavaScriptVariable constants in their declaration order, one property
 * name for each constant. One shared instance serves every caller of create.
 */
package app.script;

import java.util.ArrayList;
import java.util.List;

import dagger.internal.Factory;
import script.lint.JavaScriptVariable;

/** The variables the script engine predefines for profile scripts, by name. */
public final class ScriptEngineSource implements Factory<List<String>> {
    private static final ScriptEngineSource INSTANCE = new ScriptEngineSource();

    public static ScriptEngineSource create() {
        return INSTANCE;
    }

    @Override
    public List<String> get() {
        // A new mutable list is built on each call, so a caller that changes its list affects no
        // other caller.
        List<String> names = new ArrayList<>();
        for (JavaScriptVariable variable : JavaScriptVariable.values()) {
            names.add(variable.getPropertyName());
        }
        return names;
    }
}
