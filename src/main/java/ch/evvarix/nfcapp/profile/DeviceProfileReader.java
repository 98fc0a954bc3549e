/*
 * Turns the bytes of an XML profile file into a DeviceProfile. Jackson's XML mapper binds the
 * bytes to a PartialModel, and the injected DeviceProfileParser builds the profile from that
 * model, tagged with the given id and origin.
 */
package ch.evvarix.nfcapp.profile;

import ch.evvarix.nfcapp.profile.xml.PartialModel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.common.io.ByteSource;

import java.io.IOException;

import javax.xml.stream.XMLInputFactory;

public class DeviceProfileReader {

    private final DeviceProfileParser parser;

    DeviceProfileReader(DeviceProfileParser parser) {
        this.parser = parser;
    }

    public DeviceProfile readProfile(String id, ByteSource source, DeviceProfile.Source origin) throws ProfileLoadException {
        // external entities in profile files are never resolved
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // A new input factory and mapper are made on every call, so no parser state carries over
        // from one profile to the next.
        ObjectMapper mapper = new XmlMapper(inputFactory);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        ObjectReader reader = mapper.reader().forType(PartialModel.class);
        try {
            PartialModel partial = reader.readValue(source.openBufferedStream());
            return parser.parseProfile(partial, id, origin);
        }
        catch (IOException e) {
            throw new ProfileLoadException(String.format("DeviceProfile %s could not be read", id), e);
        }
        catch (Exception e) {
            throw new ProfileLoadException(String.format("Failed to load DeviceProfile %s due to: %s", id, e.getMessage()), e);
        }
    }
}
