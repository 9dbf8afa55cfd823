/* Stand-in for the eID card library (see BeID): the address file (01 street and number, 02 zip code, 03 municipality). */
package be.belgium.eid.objects;

import java.util.Map;

public class IDAddress {

    private final Map<Integer, String> fields;

    public IDAddress(byte[] file) {
        fields = IDData.parse(file);
    }

    public String getStreet() { return fields.getOrDefault(0x01, ""); }
    public String getZipCode() { return fields.getOrDefault(0x02, ""); }
    public String getMunicipality() { return fields.getOrDefault(0x03, ""); }
}
