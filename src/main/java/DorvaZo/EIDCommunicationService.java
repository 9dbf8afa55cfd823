/*
 * A JAX-WS client entry point for the remote service: it parses its built-in WSDL address once,
 * when the class loads, and constructors pass that address or a caller-supplied one, with a
 * service QName, to the Service superclass. A malformed built-in address does not stop the class
 * from loading; the stored exception is thrown only by constructors that rely on that address.
 * Callers create an instance and then ask one of the port getters for a proxy typed as
 * EIDCommunicationServiceSoap, whose methods make the remote calls.
 */
package DorvaZo;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "EIDCommunicationService", targetNamespace = "http://DorvaZo/", wsdlLocation = "https://www.cardportal.example/EIDCommunicationService.asmx?wsdl")
public class EIDCommunicationService
    extends Service
{

    /**
     * Set only by the static block; null when parsing failed.
     */
    private final static URL EIDCOMMUNICATIONSERVICE_WSDL_LOCATION;
    /**
     * Holds a parse failure so it can be thrown later, per constructor call, instead of failing
     * class initialisation.
     */
    private final static WebServiceException EIDCOMMUNICATIONSERVICE_EXCEPTION;
    private final static QName EIDCOMMUNICATIONSERVICE_QNAME = new QName("http://DorvaZo/", "EIDCommunicationService");

    static {
        // Locals let each static final field be assigned exactly once, after the try, whichever
        // branch ran.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("https://www.cardportal.example/EIDCommunicationService.asmx?wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping instead of throwing keeps an error in this static block from becoming an
            // ExceptionInInitializerError that would make the class unusable even with an explicit
            // WSDL URL.
            e = new WebServiceException(ex);
        }
        EIDCOMMUNICATIONSERVICE_WSDL_LOCATION = url;
        EIDCOMMUNICATIONSERVICE_EXCEPTION = e;
    }

    /**
     * Uses the built-in address, so this throws the stored WebServiceException if that address
     * failed to parse.
     */
    public EIDCommunicationService() {
        super(__getWsdlLocation(), EIDCOMMUNICATIONSERVICE_QNAME);
    }

    public EIDCommunicationService(WebServiceFeature... features) {
        super(__getWsdlLocation(), EIDCOMMUNICATIONSERVICE_QNAME, features);
    }

    /**
     * A caller-supplied location skips the built-in address and its stored exception entirely.
     */
    public EIDCommunicationService(URL wsdlLocation) {
        super(wsdlLocation, EIDCOMMUNICATIONSERVICE_QNAME);
    }

    public EIDCommunicationService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, EIDCOMMUNICATIONSERVICE_QNAME, features);
    }

    /**
     * Overrides both location and service name, so the caller must make them match a service in
     * that WSDL.
     */
    public EIDCommunicationService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public EIDCommunicationService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns EIDCommunicationServiceSoap
     */
    @WebEndpoint(name = "EIDCommunicationServiceSoap")
    public EIDCommunicationServiceSoap getEIDCommunicationServiceSoap() {
        // The port QName selects which WSDL port the proxy is built for; the features-free form
        // uses the defaults.
        return super.getPort(new QName("http://DorvaZo/", "EIDCommunicationServiceSoap"), EIDCommunicationServiceSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns EIDCommunicationServiceSoap
     */
    @WebEndpoint(name = "EIDCommunicationServiceSoap")
    public EIDCommunicationServiceSoap getEIDCommunicationServiceSoap(WebServiceFeature... features) {
        return super.getPort(new QName("http://DorvaZo/", "EIDCommunicationServiceSoap"), EIDCommunicationServiceSoap.class, features);
    }

    /**
     * 
     * @return
     *     returns EIDCommunicationServiceSoap
     */
    @WebEndpoint(name = "EIDCommunicationServiceSoap12")
    public EIDCommunicationServiceSoap getEIDCommunicationServiceSoap12() {
        // Same Java interface as the other getter, but a different port name, so the binding and
        // address come from that port's entry in the WSDL.
        return super.getPort(new QName("http://DorvaZo/", "EIDCommunicationServiceSoap12"), EIDCommunicationServiceSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns EIDCommunicationServiceSoap
     */
    @WebEndpoint(name = "EIDCommunicationServiceSoap12")
    public EIDCommunicationServiceSoap getEIDCommunicationServiceSoap12(WebServiceFeature... features) {
        return super.getPort(new QName("http://DorvaZo/", "EIDCommunicationServiceSoap12"), EIDCommunicationServiceSoap.class, features);
    }

    /**
     * Shared by the no-argument and features-only constructors so that both report a bad built-in
     * address the same way.
     */
    private static URL __getWsdlLocation() {
        if (EIDCOMMUNICATIONSERVICE_EXCEPTION!= null) {
            throw EIDCOMMUNICATIONSERVICE_EXCEPTION;
        }
        return EIDCOMMUNICATIONSERVICE_WSDL_LOCATION;
    }

}
