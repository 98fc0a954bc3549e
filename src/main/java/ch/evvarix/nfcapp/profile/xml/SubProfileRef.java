/*
 * Points to a sub-profile by its id and version attributes, both marked required. It also carries
 * an optional deprecated flag, kept as a Boolean so a missing attribute stays null instead of
 * reading as false.
 */
package ch.evvarix.nfcapp.profile.xml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class SubProfileRef {

    @JsonProperty("deprecated")
    @JacksonXmlProperty(isAttribute = true)
    protected Boolean deprecated;

    @JsonProperty(required = true, value = "id")
    @JacksonXmlProperty(isAttribute = true)
    protected String id;

    @JsonProperty(required = true, value = "version")
    @JacksonXmlProperty(isAttribute = true)
    protected String version;


    public String getId() {
        return this.id;
    }

    public String getVersion() {
        return this.version;
    }

}
