/*
 * Reads a ConfigurableWorkflowConfiguration either inline or by reference, using the
 * UiDataRegistry injected into the context. Any non-string token goes to the wrapped default
 * deserializer, and the result is registered in that registry. A string token is a workflow name
 * that is looked up there, so an inline definition must be parsed before any string that refers to
 * it. resolve forwards to the wrapped deserializer, which must implement ResolvableDeserializer.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.ConfigurableWorkflowConfiguration
import ch.evvarix.nfcapp.model.ui.UiDataRegistry
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.DatabindException
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import java.io.IOException

class ConfigurableWorkflowDeserializer(private val defaultDeserializer: JsonDeserializer<*>) :
  StdDeserializer<ConfigurableWorkflowConfiguration>(ConfigurableWorkflowConfiguration::class.java), ResolvableDeserializer {
  @Throws(IOException::class)
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ConfigurableWorkflowConfiguration {
    // The registry must be supplied as an injectable value keyed by its class name.
    val dataRegistry = ctxt.findInjectableValue(UiDataRegistry::class.java.name, null, null) as UiDataRegistry

    return if (p.currentToken() != JsonToken.VALUE_STRING) {
      (defaultDeserializer.deserialize(p, ctxt) as ConfigurableWorkflowConfiguration).also {
        dataRegistry.addWorkflow(it)
      }
    } else {
      // An unknown name throws an IOException naming the missing workflow.
      p.valueAsString!!.let { name ->
        dataRegistry.findWorkflow(name) ?: throw IOException(String.format("No workflow with name '%s' is defined", name))
      }
    }
  }

  @Throws(DatabindException::class)
  override fun resolve(ctxt: DeserializationContext) = (defaultDeserializer as ResolvableDeserializer).resolve(ctxt)
}
