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
 *         &lt;element name="errorOriginID" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="errorLocation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="errorMessage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="errorTypeID" type="{http://www.w3.org/2001/XMLSchema}int"/>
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
    "errorOriginID",
    "errorLocation",
    "errorMessage",
    "errorTypeID"
})
@XmlRootElement(name = "ErrorLog")
public class ErrorLog {

    // Primitive ints are always written, even when zero, matching the schema where these two
    // elements have no minOccurs="0".
    protected int errorOriginID;
    // Null here leaves the element out, which the schema allows through minOccurs="0".
    protected String errorLocation;
    protected String errorMessage;
    protected int errorTypeID;

    /**
     * Gets the value of the errorOriginID property.
     * 
     */
    public int getErrorOriginID() {
        return errorOriginID;
    }

    /**
     * Sets the value of the errorOriginID property.
     * 
     */
    public void setErrorOriginID(int value) {
        // Zero cannot be told apart from "never set", because the field is a primitive with a
        // default of 0.
        this.errorOriginID = value;
    }

    /**
     * Gets the value of the errorLocation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getErrorLocation() {
        return errorLocation;
    }

    /**
     * Sets the value of the errorLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setErrorLocation(String value) {
        this.errorLocation = value;
    }

    /**
     * Gets the value of the errorMessage property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the value of the errorMessage property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    /**
     * Gets the value of the errorTypeID property.
     * 
     */
    public int getErrorTypeID() {
        return errorTypeID;
    }

    /**
     * Sets the value of the errorTypeID property.
     * 
     */
    public void setErrorTypeID(int value) {
        this.errorTypeID = value;
    }

}
