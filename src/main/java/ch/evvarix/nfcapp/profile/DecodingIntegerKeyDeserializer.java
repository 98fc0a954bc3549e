package ch.evvarix.nfcapp.profile;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

/**
 * This deserializer can parse decimal and hexadecimal integer keys.
 */
@marker.Marker
public class DecodingIntegerKeyDeserializer extends KeyDeserializer {

    @Override public Object deserializeKey(String s, DeserializationContext deserializationContext) {
        // Integer.decode reads "0x10", "#10" and "16" all as 16, but "010" is octal and gives 8. A
        // malformed key throws NumberFormatException.
        return Integer.decode(s);
    }
}
