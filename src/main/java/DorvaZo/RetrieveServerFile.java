package DorvaZo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="fileID" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "fileID"
})
@XmlRootElement(name = "RetrieveServerFile")
public class RetrieveServerFile {

    // Sent as base64 text on the wire; null omits the element, while an empty array sends an empty
    // element.
    protected byte[] fileID;

    /**
     * Gets the value of the fileID property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getFileID() {
        return fileID;
    }

    /**
     * Sets the value of the fileID property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setFileID(byte[] value) {
        // Stores the caller's array as given, so changing that array afterwards changes what gets
        // sent.
        this.fileID = value;
    }

}
