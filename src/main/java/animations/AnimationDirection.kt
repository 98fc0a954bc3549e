/*
 * Tells ViewAnimations.slide whether a view moves into its place or away from it.
 */
package animations

enum class AnimationDirection {
    IN, OUT
}
