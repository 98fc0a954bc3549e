/*
 * Holds the Android Resources passed to its constructor in a private property.
 */
package app.gateway

import android.content.res.Resources

class ConverterSoftwareManager(private val resources: Resources)
