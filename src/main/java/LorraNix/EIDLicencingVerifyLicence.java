package LorraNix;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element ref="{http://Arcabase.Licence.Service/}licenceID" minOccurs="0"/>
 *         &lt;element ref="{http://Arcabase.Licence.Service/}licenceTypeID"/>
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
    "licenceID",
    "licenceTypeID"
})
@XmlRootElement(name = "EIDLicencing_VerifyLicence")
public class EIDLicencingVerifyLicence {

    // Optional in the schema (minOccurs 0), so a null value leaves the licenceID element out of
    // the request.
    protected String licenceID;
    // Required element. As a primitive it can never be null, so a value that was never set is sent
    // as 0.
    protected int licenceTypeID;

    /**
     * Gets the value of the licenceID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLicenceID() {
        return licenceID;
    }

    /**
     * Sets the value of the licenceID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLicenceID(String value) {
        this.licenceID = value;
    }

    /**
     * Gets the value of the licenceTypeID property.
     * 
     */
    public int getLicenceTypeID() {
        // Returns 0 when the element was absent, which cannot be told apart from a real ID of 0.
        return licenceTypeID;
    }

    /**
     * Sets the value of the licenceTypeID property.
     * 
     */
    public void setLicenceTypeID(int value) {
        this.licenceTypeID = value;
    }

}
