/*
 * Builds client proxies for the licence SOAP service on top of the JAX-WS Service base class. A
 * static block parses the built-in WSDL location once. If that location is malformed, the failure
 * is stored and thrown by the constructors that rely on it, while constructors given a URL skip
 * it. The getter pairs ask the base class for a port implementing LicenceServiceSoap, naming
 * either the LicenceServiceSoap or the LicenceServiceSoap12 endpoint, with optional features
 * applied to the proxy.
 */
package LorraNix;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "LicenceService", targetNamespace = "http://Arcabase.Licence.Service/", wsdlLocation = "http://licence-host.example/licenceserver/LicenceService.asmx?wsdl")
public class LicenceService
    extends Service
{

    /**
     * After class initialisation exactly one of this field and LICENCESERVICE_EXCEPTION is
     * non-null.
     */
    private final static URL LICENCESERVICE_WSDL_LOCATION;
    private final static WebServiceException LICENCESERVICE_EXCEPTION;
    /**
     * Service name that every constructor without an explicit QName passes to the base class to
     * pick the service inside the WSDL.
     */
    private final static QName LICENCESERVICE_QNAME = new QName("http://Arcabase.Licence.Service/", "LicenceService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://licence-host.example/licenceserver/LicenceService.asmx?wsdl");
        } catch (MalformedURLException ex) {
            // The parse failure is wrapped and kept rather than thrown, so class initialisation
            // still completes; it surfaces later from __getWsdlLocation.
            e = new WebServiceException(ex);
        }
        LICENCESERVICE_WSDL_LOCATION = url;
        LICENCESERVICE_EXCEPTION = e;
    }

    /**
     * The no-argument and feature-only constructors use the built-in WSDL location, so they throw
     * the stored WebServiceException if that location failed to parse.
     */
    public LicenceService() {
        super(__getWsdlLocation(), LICENCESERVICE_QNAME);
    }

    public LicenceService(WebServiceFeature... features) {
        super(__getWsdlLocation(), LICENCESERVICE_QNAME, features);
    }

    /**
     * Constructors taking a URL read the WSDL from that URL and never look at the stored location
     * or exception.
     */
    public LicenceService(URL wsdlLocation) {
        super(wsdlLocation, LICENCESERVICE_QNAME);
    }

    public LicenceService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, LICENCESERVICE_QNAME, features);
    }

    public LicenceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public LicenceService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns LicenceServiceSoap
     */
    @WebEndpoint(name = "LicenceServiceSoap")
    public LicenceServiceSoap getLicenceServiceSoap() {
        // Asks the base class for a proxy bound to the port of this name, so the WSDL in use must
        // define that port.
        return super.getPort(new QName("http://Arcabase.Licence.Service/", "LicenceServiceSoap"), LicenceServiceSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns LicenceServiceSoap
     */
    @WebEndpoint(name = "LicenceServiceSoap")
    public LicenceServiceSoap getLicenceServiceSoap(WebServiceFeature... features) {
        return super.getPort(new QName("http://Arcabase.Licence.Service/", "LicenceServiceSoap"), LicenceServiceSoap.class, features);
    }

    /**
     * 
     * @return
     *     returns LicenceServiceSoap
     */
    @WebEndpoint(name = "LicenceServiceSoap12")
    public LicenceServiceSoap getLicenceServiceSoap12() {
        // Same as the first getter, except that it selects the LicenceServiceSoap12 endpoint from
        // the WSDL.
        return super.getPort(new QName("http://Arcabase.Licence.Service/", "LicenceServiceSoap12"), LicenceServiceSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns LicenceServiceSoap
     */
    @WebEndpoint(name = "LicenceServiceSoap12")
    public LicenceServiceSoap getLicenceServiceSoap12(WebServiceFeature... features) {
        return super.getPort(new QName("http://Arcabase.Licence.Service/", "LicenceServiceSoap12"), LicenceServiceSoap.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the stored parse failure, so the same exception instance comes back on every
        // such construction.
        if (LICENCESERVICE_EXCEPTION!= null) {
            throw LICENCESERVICE_EXCEPTION;
        }
        return LICENCESERVICE_WSDL_LOCATION;
    }

}
