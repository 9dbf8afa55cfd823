/*
 * Stand-in for the eID card library (see BeID): the identity file, tag-length-value records
 * (01 card number, 02 chip number, 03 valid from, 04 valid to, 06 national number, 07 name,
 * 08 first names, 09 third first-name initial, 0A nationality, 0B birth place, 0C birth date,
 * 0D sex, 0E noble condition, 0F document type), dates written dd.MM.yyyy.
 */
package be.belgium.eid.objects;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IDData {

    private final Map<Integer, String> fields;

    public IDData(byte[] file) {
        fields = parse(file);
    }

    static Map<Integer, String> parse(byte[] file) {
        Map<Integer, String> fields = new HashMap<Integer, String>();
        for (int i = 0; i + 1 < file.length; i += 2 + (file[i + 1] & 0xFF))
            fields.put(file[i] & 0xFF, new String(file, i + 2, file[i + 1] & 0xFF, StandardCharsets.UTF_8));
        return fields;
    }

    private String field(int tag) {
        return fields.getOrDefault(tag, "");
    }

    private Date date(int tag) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy").parse(field(tag));
        } catch (ParseException err) {
            return null;
        }
    }

    public String getCardNumber() { return field(0x01); }
    public String getChipNumber() { return field(0x02); }
    public Date getValidFrom() { return date(0x03); }
    public Date getValidTo() { return date(0x04); }
    public String getNationalNumber() { return field(0x06); }
    public String getName() { return field(0x07); }
    public String get1stFirstname() { return field(0x08); }
    public String get3rdFirstname() { return field(0x09); }
    public String getNationality() { return field(0x0A); }
    public String getBirthPlace() { return field(0x0B); }
    public Date getBirthDate() { return date(0x0C); }
    public char getSex() { return field(0x0D).isEmpty() ? ' ' : field(0x0D).charAt(0); }
    public String getNobleCondition() { return field(0x0E); }
    public long getDocumentType() { return Long.parseLong(field(0x0F)); }
}
