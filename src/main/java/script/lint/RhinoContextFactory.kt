/*
 * Initializer that enters a Rhino Context bound to the calling thread.
 */
package script.lint

import org.mozilla.javascript.Context

object RhinoContextFactory : () -> Context {
  override fun invoke(): Context {
    return Context.enter()
  }
}
