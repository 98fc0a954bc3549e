/*
 * Maps a property element to a key/value pair: the key attribute, marked required, and the element
 * text as value. For example, key "k" with text v gives value "v".
 */
package ch.evvarix.nfcapp.profile.xml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

public class Property {

    @JsonProperty(required = true, value = "key")
    @JacksonXmlProperty(isAttribute = true)
    protected String key;

    @JacksonXmlText
    protected String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

}
