package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.UiDataRegistry
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectReader
import com.fasterxml.jackson.databind.deser.BuilderBasedDeserializer
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import java.io.IOException

/**
 * A display parameter is either an object definition or a string naming one defined earlier in
 * this read or in the UiDataRegistry.
 */
class DisplayParameterDeserializer(private val delegate: BuilderBasedDeserializer) :
        StdDeserializer<DisplayParameter>(DisplayParameter::class.java), ResolvableDeserializer {

    companion object {
        /**
         * Readers must carry this attribute, because the getter below casts it and fails when it
         * is absent. The map holds the names defined during one read.
         */
        fun withDisplayParameterMap(reader: ObjectReader): ObjectReader =
                reader.withAttribute("displayParameterMap", HashMap<String, DisplayParameter>())
    }

    private val DeserializationContext.displayParameterMap: MutableMap<String, DisplayParameter?>
        get() = getAttribute("displayParameterMap") as MutableMap<String, DisplayParameter?>

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DisplayParameter {


        val parameterMap = ctxt.displayParameterMap
        val dataRegistry = ctxt.findInjectableValue(UiDataRegistry::class.java.name, null, null) as UiDataRegistry

        // check if we have an object definition for this display parameter, e.g. this parameter is the definition
        // itself or if we need to recover a previously defined parameter
        val parameter = if (p.currentToken != JsonToken.VALUE_STRING) {

            // A definition is stored by name and also added to the registry so that later
            // references resolve; a name defined twice in one read is rejected.
            val definedParameter = delegate.deserialize(p, ctxt) as DisplayParameter
            val parameterName = definedParameter.name!!
            if (parameterMap.put(parameterName, definedParameter) != null) {
                throw JsonMappingException(p, String.format("duplicate definition of parameter '%s'", parameterName))
            }

            dataRegistry.addParameter(definedParameter)

            definedParameter

        } else {

            // check if we already have a parameter object stored
            val parameterName = p.valueAsString
            // Lookup order is this read's definitions first, then the registry; a name found in
            // neither throws.
            parameterMap[parameterName] ?:
            // look in ui data registry for parameters defined elsewhere
            dataRegistry.findParameter(parameterName!!) ?:
            // we have not found a corresponding definition
            throw IOException(String.format("No parameter with name '%s' is defined", parameterName))
        }

        return parameter
    }

    /**
     * Forwarding resolve lets the delegate finish its setup before it deserializes.
     */
    override fun resolve(ctxt: DeserializationContext) {
        delegate.resolve(ctxt)
    }
}
