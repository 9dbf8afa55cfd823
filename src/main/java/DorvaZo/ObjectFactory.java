package DorvaZo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the DorvaZo package. 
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
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: DorvaZo
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ErrorLog }
     * 
     */
    public ErrorLog createErrorLog() {
        // The wrapper classes carry no factory-specific state, so each call returns a fresh, empty
        // instance.
        return new ErrorLog();
    }

    /**
     * Create an instance of {@link RetrieveServerFile }
     * 
     */
    public RetrieveServerFile createRetrieveServerFile() {
        // Returned fields start null; an unset fileID is left out of the message rather than sent
        // empty.
        return new RetrieveServerFile();
    }

    /**
     * Create an instance of {@link UploadFileToServer }
     * 
     */
    public UploadFileToServer createUploadFileToServer() {
        return new UploadFileToServer();
    }

    /**
     * Create an instance of {@link RetrieveServerFileResponse }
     * 
     */
    public RetrieveServerFileResponse createRetrieveServerFileResponse() {
        return new RetrieveServerFileResponse();
    }

    /**
     * Create an instance of {@link ErrorLogResponse }
     * 
     */
    public ErrorLogResponse createErrorLogResponse() {
        return new ErrorLogResponse();
    }

    /**
     * Create an instance of {@link UploadFileToServerResponse }
     * 
     */
    public UploadFileToServerResponse createUploadFileToServerResponse() {
        // The two response wrappers have no content; they exist so the runtime can match empty
        // replies by element name.
        return new UploadFileToServerResponse();
    }

}
