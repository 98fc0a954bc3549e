/*
 * Callback for angle updates; DialController installs one on its main circle.
 */
package dial

interface AngleListener {
    fun onAngleChanged(currentAngle: Float)
}
