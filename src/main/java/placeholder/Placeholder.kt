/*
 * Declares an empty final class whose only member is its implicit no-argument constructor.
 */
package placeholder

class Placeholder
