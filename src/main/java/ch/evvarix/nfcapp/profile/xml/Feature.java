/*
 * Maps an element with a feature attribute and text content; for example, an aspectvalue element
 * with feature "f" and text 7 gives feature "f" and value "7".
 */
package ch.evvarix.nfcapp.profile.xml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

public class Feature {

    @JsonProperty(required = true, value = "feature")
    @JacksonXmlProperty(isAttribute = true)
    protected String feature;

    @JacksonXmlText
    protected String value;

    public String getFeature() {
        return feature;
    }

    public String getValue() {
        return value;
    }

}
