/*
 * Maps an XML aspect element to its required aspect attribute and its repeated aspectvalue
 * children, which are read without a wrapper element and each bound to a Feature. The getter
 * replaces a missing list with an empty one, so callers get a list even when the input has no
 * children.
 */
package ch.evvarix.nfcapp.profile.xml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

public class Aspect {

    @JsonProperty(required = true, value = "aspect")
    @JacksonXmlProperty(isAttribute = true)
    protected String aspect;

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "aspectvalue")
    protected List<Feature> aspectvalues;


    public String getAspect() {
        return aspect;
    }

    public List<Feature> getAspectvalues() {
        if (aspectvalues == null) {
            aspectvalues = new ArrayList<>();
        }
        return aspectvalues;
    }

}
