/*
 * Declares the remote licence check as a JAX-WS interface. A call to eidLicencingVerifyLicence
 * sends a licence ID and a licence type ID wrapped in an EIDLicencingVerifyLicence element. It
 * returns the string carried in the EIDLicencingVerifyLicenceResponse element. Callers obtain an
 * implementation from LicenceService's port getters.
 */
package LorraNix;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "LicenceServiceSoap", targetNamespace = "http://Arcabase.Licence.Service/")
@XmlSeeAlso({
    // Lists ObjectFactory so that JAXB also binds the request and response wrapper classes that it
    // creates.
    ObjectFactory.class
})
public interface LicenceServiceSoap {


    /**
     * Check if a license is valid 
     * 
     * @param licenceTypeID
     * @param licenceID
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "EIDLicencing_VerifyLicence", action = "http://Arcabase.Licence.Service/EIDLicencing_VerifyLicence")
    @WebResult(name = "EIDLicencing_VerifyLicenceResult", targetNamespace = "http://Arcabase.Licence.Service/")
    @RequestWrapper(localName = "EIDLicencing_VerifyLicence", targetNamespace = "http://Arcabase.Licence.Service/", className = "LorraNix.EIDLicencingVerifyLicence")
    @ResponseWrapper(localName = "EIDLicencing_VerifyLicenceResponse", targetNamespace = "http://Arcabase.Licence.Service/", className = "LorraNix.EIDLicencingVerifyLicenceResponse")
    public String eidLicencingVerifyLicence(
        @WebParam(name = "licenceID", targetNamespace = "http://Arcabase.Licence.Service/")
        String licenceID,
        @WebParam(name = "licenceTypeID", targetNamespace = "http://Arcabase.Licence.Service/")
        int licenceTypeID);

}
