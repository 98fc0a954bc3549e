/*
 * Root of a partialmodel XML document and the type to deserialize a whole model into. It holds a
 * version attribute marked required and three wrapped lists, aspects, dataprofiles and
 * subprofiles, each read from a wrapper element containing repeated children. Every getter returns
 * its field as is, so a wrapper missing from the input gives null.
 */
package ch.evvarix.nfcapp.profile.xml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "partialmodel")
public class PartialModel {

    /**
     * Elements are typed Object, so Jackson binds each aspect child to generic maps, lists or
     * strings rather than to Aspect.
     */
    @JacksonXmlElementWrapper(localName = "aspects")
    @JacksonXmlProperty(localName = "aspect")
    private List<Object> aspects;

    @JacksonXmlElementWrapper(localName = "dataprofiles")
    @JacksonXmlProperty(localName = "dataprofile")
    private List<DataProfile> dataprofiles;

    @JacksonXmlElementWrapper(localName = "subprofiles")
    @JacksonXmlProperty(localName = "subprofile")
    private List<SubProfile> subprofiles;

    /**
     * Marked required, but it is bound through the field and setter, not a creator.
     */
    @JsonProperty(required = true, value = "version")
    @JacksonXmlProperty(isAttribute = true)
    private String version;

    public List<Object> getAspects() {
        return this.aspects;
    }

    public List<DataProfile> getDataprofiles() {
        return this.dataprofiles;
    }

    public List<SubProfile> getSubprofiles() {
        return this.subprofiles;
    }

    public String getVersion() {
        return this.version;
    }

    public void setAspects(List<Object> aspects) {
        this.aspects = aspects;
    }

    public void setDataprofiles(List<DataProfile> dataprofiles) {
        this.dataprofiles = dataprofiles;
    }

    public void setSubprofiles(List<SubProfile> subprofiles) {
        this.subprofiles = subprofiles;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
