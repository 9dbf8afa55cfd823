/*
 * The service endpoint interface behind the proxies: each of its three methods is one SOAP
 * operation whose SOAPAction and element names are given by its annotations. On each call the
 * runtime puts the arguments into the request wrapper class named in RequestWrapper (for example
 * UploadFileToServer, with fileStream before fileID as its propOrder sets) and reads the reply
 * from the ResponseWrapper class. The byte-array parameters are sent as base64Binary elements. For
 * RetrieveServerFile the String result is read from the RetrieveServerFileResult element.
 * UploadFileToServer and ErrorLog return nothing, because their response wrappers are empty.
 */
package DorvaZo;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and namespace must match the port type in the WSDL, or getPort cannot bind this
 * interface to the requested port.
 */
@WebService(name = "EIDCommunicationServiceSoap", targetNamespace = "http://DorvaZo/")
@XmlSeeAlso({
    // Brings ObjectFactory into the JAXB context, and with it every wrapper class it creates, so
    // that requests and responses can be marshalled.
    ObjectFactory.class
})
public interface EIDCommunicationServiceSoap {


    /**
     * 
     * @param fileStream
     * @param fileID
     */
    @WebMethod(operationName = "UploadFileToServer", action = "http://DorvaZo/UploadFileToServer")
    @RequestWrapper(localName = "UploadFileToServer", targetNamespace = "http://DorvaZo/", className = "DorvaZo.UploadFileToServer")
    @ResponseWrapper(localName = "UploadFileToServerResponse", targetNamespace = "http://DorvaZo/", className = "DorvaZo.UploadFileToServerResponse")
    public void uploadFileToServer(
        @WebParam(name = "fileStream", targetNamespace = "http://DorvaZo/")
        byte[] fileStream,
        @WebParam(name = "fileID", targetNamespace = "http://DorvaZo/")
        byte[] fileID);

    /**
     * 
     * @param fileID
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "RetrieveServerFile", action = "http://DorvaZo/RetrieveServerFile")
    @WebResult(name = "RetrieveServerFileResult", targetNamespace = "http://DorvaZo/")
    @RequestWrapper(localName = "RetrieveServerFile", targetNamespace = "http://DorvaZo/", className = "DorvaZo.RetrieveServerFile")
    @ResponseWrapper(localName = "RetrieveServerFileResponse", targetNamespace = "http://DorvaZo/", className = "DorvaZo.RetrieveServerFileResponse")
    public String retrieveServerFile(
        @WebParam(name = "fileID", targetNamespace = "http://DorvaZo/")
        byte[] fileID);

    /**
     * 
     * @param errorOriginID
     * @param errorLocation
     * @param errorMessage
     * @param errorTypeID
     */
    @WebMethod(operationName = "ErrorLog", action = "http://DorvaZo/ErrorLog")
    @RequestWrapper(localName = "ErrorLog", targetNamespace = "http://DorvaZo/", className = "DorvaZo.ErrorLog")
    @ResponseWrapper(localName = "ErrorLogResponse", targetNamespace = "http://DorvaZo/", className = "DorvaZo.ErrorLogResponse")
    public void errorLog(
        @WebParam(name = "errorOriginID", targetNamespace = "http://DorvaZo/")
        int errorOriginID,
        @WebParam(name = "errorLocation", targetNamespace = "http://DorvaZo/")
        String errorLocation,
        @WebParam(name = "errorMessage", targetNamespace = "http://DorvaZo/")
        String errorMessage,
        @WebParam(name = "errorTypeID", targetNamespace = "http://DorvaZo/")
        int errorTypeID);

}
