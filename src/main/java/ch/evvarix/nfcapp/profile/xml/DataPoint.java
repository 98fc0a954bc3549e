/*
 * Maps an XML datapoint element to an id attribute marked required, an optional deprecated flag
 * and unwrapped repeated aspectvalues children, each read as an Aspect.
 */
package ch.evvarix.nfcapp.profile.xml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

public class DataPoint {

    @JsonProperty(required = true)
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "aspectvalues")
    protected List<Aspect> aspectvalues;

    /**
     * Boolean rather than boolean, so a missing attribute stays null instead of reading as false.
     */
    @JsonProperty("deprecated")
    @JacksonXmlProperty(isAttribute = true)
    protected Boolean deprecated;

    @JsonProperty(required = true, value = "id")
    @JacksonXmlProperty(isAttribute = true)
    protected String id;

    /**
     * A missing list is replaced by an empty one that is kept, so later calls return the same
     * list.
     */
    public List<Aspect> getAspectvalues() {
        if (aspectvalues == null) {
            aspectvalues = new ArrayList<Aspect>();
        }
        return aspectvalues;
    }

    public String getId() {
        return id;
    }

}
