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
 *         &lt;element name="fileStream" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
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
    "fileStream",
    "fileID"
})
@XmlRootElement(name = "UploadFileToServer")
public class UploadFileToServer {

    // Both arrays are written in propOrder order, fileStream then fileID; changing the order
    // breaks the schema sequence.
    protected byte[] fileStream;
    protected byte[] fileID;

    /**
     * Gets the value of the fileStream property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getFileStream() {
        return fileStream;
    }

    /**
     * Sets the value of the fileStream property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setFileStream(byte[] value) {
        // The whole array is held in memory and base64-encoded into the message, so the payload
        // grows by about a third, e.g. 3 MB becomes 4 MB.
        this.fileStream = value;
    }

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
        // Stores the caller's array as given; a null value omits fileID from the request.
        this.fileID = value;
    }

}
