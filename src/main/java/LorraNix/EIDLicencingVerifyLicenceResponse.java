package LorraNix;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="EIDLicencing_VerifyLicenceResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
    "eidLicencingVerifyLicenceResult"
})
@XmlRootElement(name = "EIDLicencing_VerifyLicenceResponse")
public class EIDLicencingVerifyLicenceResponse {

    // This name must match the WebResult name on LicenceServiceSoap, or the result unmarshals as
    // null.
    @XmlElement(name = "EIDLicencing_VerifyLicenceResult")
    protected String eidLicencingVerifyLicenceResult;

    /**
     * Gets the value of the eidLicencingVerifyLicenceResult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEIDLicencingVerifyLicenceResult() {
        // Returns null when the service omits the optional result element (minOccurs 0), so
        // callers must handle null as well as any string.
        return eidLicencingVerifyLicenceResult;
    }

    /**
     * Sets the value of the eidLicencingVerifyLicenceResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEIDLicencingVerifyLicenceResult(String value) {
        this.eidLicencingVerifyLicenceResult = value;
    }

}
