/*
 * Stand-in site service (the site's EIDCommunicationService can't be had): DorvaZo's
 * EIDCommunicationServiceSoap published with javax.xml.ws.Endpoint at
 * http://localhost:<eid.site.port, 8091 by default>/EIDCommunicationService.asmx, so the
 * verificationURL "localhost:<port>/" reaches it. It works on a folder:
 *   RetrieveServerFile: the ID, encrypted as SystemSetup encrypts the code parameters, names a
 *     file of the folder, returned AES/CBC/PKCS5-encrypted under the site key, in Base64;
 *   UploadFileToServer: stores the file, both parts encrypted under the site key, by its name;
 *   ErrorLog: appends a line to error.log in the folder.
 * The site key (32 characters: the AES key, then the IV) is given at its start; without one it
 * serves no file.
 * Run: java standin.SiteServiceStandIn <folder> [site key]
 */
package standin;

import BaseUtils.BASE64Encoder;
import BaseUtils.SystemSetup;

import DorvaZo.EIDCommunicationServiceSoap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService(serviceName = "EIDCommunicationService", portName = "EIDCommunicationServiceSoap", targetNamespace = "http://DorvaZo/", endpointInterface = "DorvaZo.EIDCommunicationServiceSoap")
public class SiteServiceStandIn implements EIDCommunicationServiceSoap {

    private final File folder;
    private final String siteKey;

    public SiteServiceStandIn(File folder, String siteKey) {
        this.folder = folder;
        this.siteKey = siteKey;
    }

    private byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(siteKey.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(siteKey.substring(16).getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(data);
    }

    public String retrieveServerFile(byte[] fileID) {
        if (siteKey == null)
            return "";
        try {
            String name = SystemSetup.RetrieveCodeParams(BASE64Encoder.toBase64String(fileID))[0];
            return BASE64Encoder.toBase64String(crypt(Cipher.ENCRYPT_MODE, Files.readAllBytes(new File(folder, name).toPath())));
        } catch (Exception err) {
            throw new IllegalArgumentException(err);
        }
    }

    public void uploadFileToServer(byte[] fileStream, byte[] fileID) {
        try {
            String name = new String(crypt(Cipher.DECRYPT_MODE, fileID), StandardCharsets.UTF_8);
            Files.write(new File(folder, name).toPath(), crypt(Cipher.DECRYPT_MODE, fileStream));
        } catch (Exception err) {
            throw new IllegalArgumentException(err);
        }
    }

    public synchronized void errorLog(int errorOriginID, String errorLocation, String errorMessage, int errorTypeID) {
        String line = errorOriginID + "\t" + errorLocation + "\t" + errorMessage + "\t" + errorTypeID + "\n";
        try {
            Files.write(new File(folder, "error.log").toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException err) {
            throw new IllegalStateException(err);
        }
    }

    public static String url() {
        return "http://localhost:" + Integer.getInteger("eid.site.port", 8091) + "/EIDCommunicationService.asmx";
    }

    public static Endpoint publish(File folder, String siteKey) {
        return Endpoint.publish(url(), new SiteServiceStandIn(folder, siteKey));
    }

    public static void main(String[] args) {
        publish(new File(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Stand-in site service on " + url() + " for " + args[0]);
    }
}
