package DorvaZo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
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
 *         &lt;element name="RetrieveServerFileResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
    "retrieveServerFileResult"
})
@XmlRootElement(name = "RetrieveServerFileResponse")
public class RetrieveServerFileResponse {

    // The element name must stay capitalized to match the schema; the Java field name alone would
    // not bind.
    @XmlElement(name = "RetrieveServerFileResult")
    protected String retrieveServerFileResult;

    /**
     * Gets the value of the retrieveServerFileResult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRetrieveServerFileResult() {
        return retrieveServerFileResult;
    }

    /**
     * Sets the value of the retrieveServerFileResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRetrieveServerFileResult(String value) {
        // Null means the element was absent in the reply, which the schema permits.
        this.retrieveServerFileResult = value;
    }

}
