/*
 * Stand-in licence service (the licence server can't be had): LorraNix.LicenceServiceSoap
 * published with javax.xml.ws.Endpoint at http://localhost:<eid.licence.port, 8090 by default>/
 * LicenceService.asmx, the WSDL address the applets take from eid.licence.url. It always
 * refuses: no answer of it is a licence.
 */
package standin;

import LorraNix.LicenceServiceSoap;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService(serviceName = "LicenceService", portName = "LicenceServiceSoap", targetNamespace = "http://Arcabase.Licence.Service/", endpointInterface = "LorraNix.LicenceServiceSoap")
public class LicenceServiceStandIn implements LicenceServiceSoap {

    public String eidLicencingVerifyLicence(String licenceID, int licenceTypeID) {
        return "";
    }

    public static String url() {
        return "http://localhost:" + Integer.getInteger("eid.licence.port", 8090) + "/LicenceService.asmx";
    }

    public static Endpoint publish() {
        return Endpoint.publish(url(), new LicenceServiceStandIn());
    }

    public static void main(String[] args) {
        publish();
        System.out.println("Stand-in licence service (always refuses) on " + url() + "?wsdl");
    }
}
