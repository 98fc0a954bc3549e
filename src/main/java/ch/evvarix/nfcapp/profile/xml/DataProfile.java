/*
 * Profile element that adds to BaseProfile a subprofiles wrapper marked required, whose
 * subprofileref children each point to a sub-profile by id and version. The getter returns null
 * when the wrapper is absent.
 */
package ch.evvarix.nfcapp.profile.xml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

public class DataProfile extends BaseProfile {

    @JsonProperty(required = true)
    @JacksonXmlElementWrapper(localName = "subprofiles")
    @JacksonXmlProperty(localName = "subprofileref")
    protected List<SubProfileRef> subprofiles;


    public List<SubProfileRef> getSubprofiles() {
        return this.subprofiles;
    }
}
