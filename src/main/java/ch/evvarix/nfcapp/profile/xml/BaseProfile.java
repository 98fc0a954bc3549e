/*
 * Holds the fields shared by DataProfile and SubProfile: id, name and version attributes marked
 * required, and a list of key/value properties. Jackson fills these through the setters or the
 * fields. Unlike the list getter in Aspect, getProperties returns null when the input has no
 * properties element.
 */
package ch.evvarix.nfcapp.profile.xml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

public class BaseProfile {

    @JsonProperty(required = true, value = "id")
    @JacksonXmlProperty(isAttribute = true)
    protected String id;

    @JsonProperty(required = true, value = "name")
    @JacksonXmlProperty(isAttribute = true)
    protected String name;

    protected List<Property> properties;

    @JsonProperty(required = true, value = "version")
    @JacksonXmlProperty(isAttribute = true)
    protected String version;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public List<Property> getProperties() {
        return this.properties;
    }

    public String getVersion() {
        return this.version;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The list is read from a properties wrapper element holding property children; the XML
     * mapping sits on this setter because the field itself carries no annotations.
     */
    @JacksonXmlElementWrapper(localName = "properties")
    @JacksonXmlProperty(localName = "property")
    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
