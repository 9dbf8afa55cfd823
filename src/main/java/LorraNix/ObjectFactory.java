package LorraNix;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the LorraNix package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: LorraNix
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link EIDLicencingVerifyLicenceResponse }
     * 
     */
    public EIDLicencingVerifyLicenceResponse createEIDLicencingVerifyLicenceResponse() {
        // Plain constructor call. JAXB uses this registry to find the wrapper classes, so every
        // new wrapper type needs a method here.
        return new EIDLicencingVerifyLicenceResponse();
    }

    /**
     * Create an instance of {@link EIDLicencingVerifyLicence }
     * 
     */
    public EIDLicencingVerifyLicence createEIDLicencingVerifyLicence() {
        // Creates the request wrapper. Both of its fields keep Java defaults until set: licenceID
        // is null and licenceTypeID is 0.
        return new EIDLicencingVerifyLicence();
    }

}
