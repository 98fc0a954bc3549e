/*
 * Gives Jackson a BeanDeserializerModifier that swaps the default deserializer of three bean
 * classes for custom wrappers, each handed the original so it can delegate to it. Every other
 * class keeps its default deserializer.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.ConfigurableWorkflowConfiguration
import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.TranslatedString
import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier
import com.fasterxml.jackson.databind.deser.BuilderBasedDeserializer

class BeanDeserializerModifiers {
    companion object {
        /**
         * A getter, so each read builds a new modifier instance.
         */
        val createModifier: BeanDeserializerModifier
            get() = WorkflowBeanDeserializerModifier()

        class WorkflowBeanDeserializerModifier : BeanDeserializerModifier() {
            @Suppress("DEPRECATION")
            override fun modifyDeserializer(
                config: DeserializationConfig, beanDesc: BeanDescription, deserializer: JsonDeserializer<*>
            ): JsonDeserializer<*> = when (beanDesc.beanClass) {
                TranslatedString::class.java -> TranslatedStringDeserializer(deserializer)
	            // The cast requires the default deserializer for DisplayParameter.Builder to be
	            // builder-based; any other kind throws ClassCastException here.
	            DisplayParameter.Builder::class.java -> DisplayParameterDeserializer(deserializer as BuilderBasedDeserializer)
                ConfigurableWorkflowConfiguration::class.java -> ConfigurableWorkflowDeserializer(deserializer)
                else -> deserializer
            }
        }
    }
}
