/*
 * Sub-profile element that can also be a document root named subprofile. It extends BaseProfile
 * with two wrapped lists marked required: aspects holding aspectref children and datapoints
 * holding datapoint children bound to DataPoint.
 */
package ch.evvarix.nfcapp.profile.xml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "subprofile")
public class SubProfile extends BaseProfile {

    /**
     * The aspectref children are typed Object, so Jackson binds them as generic values rather than
     * typed objects.
     */
    @JsonProperty(required = true)
    @JacksonXmlElementWrapper(localName = "aspects")
    @JacksonXmlProperty(localName = "aspectref")
    protected List<Object> aspects;

    @JsonProperty(required = true)
    @JacksonXmlElementWrapper(localName = "datapoints")
    @JacksonXmlProperty(localName = "datapoint")
    protected List<DataPoint> datapoints;


    /**
     * Returns the field as is, so it gives null when the input has no aspects wrapper;
     * getDatapoints behaves the same way.
     */
    public List<Object> getAspects() {
        return aspects;
    }

    public List<DataPoint> getDatapoints() {
        return datapoints;
    }

    public void setAspects(List<Object> aspects) {
        this.aspects = aspects;
    }

    public void setDatapoints(List<DataPoint> datapoints) {
        this.datapoints = datapoints;
    }

}
