/*
 * Turns a profile value into a TranslatedString. A plain string token is a name looked up in the
 * UiDataRegistry that the mapper supplies as an injectable value. Any other token is read by the
 * wrapped default deserializer and then added to that registry. A definition must therefore be
 * parsed before any reference to its name.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.TranslatedString
import ch.evvarix.nfcapp.model.ui.UiDataRegistry
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.DatabindException
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import java.io.IOException

/**
 * A translated string is either defined in place (and registered by its name) or referenced by the name of an earlier definition.
 */
class TranslatedStringDeserializer(private val defaultDeserializer: JsonDeserializer<*>) :
  StdDeserializer<TranslatedString>(TranslatedString::class.java), ResolvableDeserializer {
  @Throws(IOException::class)
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TranslatedString {
    // The registry must be registered as an injectable value keyed by its class name.
    val dataRegistry = ctxt.findInjectableValue(UiDataRegistry::class.java.name, null, null) as UiDataRegistry

    return if (p.currentToken() != JsonToken.VALUE_STRING) {
      (defaultDeserializer.deserialize(p, ctxt) as TranslatedString).also {
        dataRegistry.addString(it)
      }
    } else {
      // An unknown name, for example a reference that appears before its definition, fails the
      // parse with an IOException.
      p.valueAsString!!.let { name ->
        dataRegistry.findString(name) ?: throw IOException(String.format("No string with name '%s' is defined", name))
      }
    }
  }

  /**
   * Resolution is passed on so the default deserializer can set up its own members; it must
   * implement ResolvableDeserializer or the cast fails.
   */
  @Throws(DatabindException::class)
  override fun resolve(ctxt: DeserializationContext) = (defaultDeserializer as ResolvableDeserializer).resolve(ctxt)
}
