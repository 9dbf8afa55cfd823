/*
 * Stand-in Belgian eID card (a device): connects to Debian's vpcd virtual reader on
 * localhost:<vpcd.port> (35963 by default, "Virtual PCD 00 00"), which is inserting the card;
 * closing the socket removes it. vpcd messages are a 2-byte length and the bytes: one byte is a
 * control (0 off, 1 on, 2 reset, 4 ATR), more is a command APDU, answered with the response.
 * The card is built from a folder (card.properties, photo.jpg); its keys are made at its start
 * and its certificates issued by the stand-in PKI (Pki), which must run.
 * Run: java standin.VirtualCard <card folder>; stopping the program removes the card.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

public class VirtualCard implements Runnable {

    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final String pin;
    private final PrivateKey authenticationKey, signatureKey;
    private Socket socket;
    private byte[] selected;
    private PrivateKey key;
    private boolean pinVerified;
    /**
     * The tries count lives only in this object, so every new VirtualCard starts with three tries
     * and a PIN blocked here can be used again after a restart, unlike a real eID card, which
     * keeps its counter on the chip across sessions and power-offs.
     */
    private int triesLeft = 3;

    public VirtualCard(File folder) throws Exception {
        Properties card = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(folder, "card.properties")), StandardCharsets.UTF_8)) {
            card.load(in);
        }
        pin = card.getProperty("pin");
        String[] identityTags = {"01cardNumber", "02chipNumber", "03validFrom", "04validTo", "06nationalNumber", "07lastName", "08firstNames",
            "09thirdInitial", "0Anationality", "0BbirthPlace", "0CbirthDate", "0Dsex", "0EnobleCondition", "0FdocumentType"};
        files.put("DF014031", tlv(card, identityTags));
        files.put("DF014033", tlv(card, new String[] {"01street", "02zip", "03municipality"}));
        files.put("DF014035", Files.readAllBytes(new File(folder, "photo.jpg").toPath()));
        String first = card.getProperty("firstNames").split(" ")[0], last = card.getProperty("lastName");
        String holder = "C=BE, SERIALNUMBER=" + card.getProperty("nationalNumber") + ", GIVENNAME=" + card.getProperty("firstNames") + ", SURNAME=" + last + ", CN=" + first + " " + last;
        boolean revoked = Boolean.parseBoolean(card.getProperty("revoked", "false"));
        KeyPair authentication = Pki.newKeyPair(), signature = Pki.newKeyPair();
        authenticationKey = authentication.getPrivate();
        signatureKey = signature.getPrivate();
        files.put("DF005038", issue(holder + " (Authentication)", authentication, revoked));
        files.put("DF005039", issue(holder + " (Signature)", signature, revoked));
        files.put("DF00503A", fetch(new URL(Pki.url() + "/ca"), null));
        files.put("DF00503B", fetch(new URL(Pki.url() + "/root"), null));
        files.put("DF00503C", issue("C=BE, O=RRN, CN=RRN", Pki.newKeyPair(), revoked));
    }

    private static byte[] tlv(Properties card, String[] tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String tag : tags) {
            byte[] value = card.getProperty(tag.substring(2), "").getBytes(StandardCharsets.UTF_8);
            out.write(Integer.parseInt(tag.substring(0, 2), 16));
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    private static byte[] issue(String subject, KeyPair keys, boolean revoked) throws Exception {
        return fetch(new URL(Pki.url() + "/issue?subject=" + URLEncoder.encode(subject, StandardCharsets.UTF_8) + "&revoked=" + revoked), keys.getPublic().getEncoded());
    }

    private static byte[] fetch(URL url, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Inserts the card: connects to the virtual reader and answers it on a thread of its own. */
    public void insert() throws Exception {
        socket = new Socket("localhost", Integer.getInteger("vpcd.port", 35963));
        new Thread(this, "virtual eID card").start();
    }

    /** Removes the card from the reader. */
    public void remove() throws Exception {
        socket.close();
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] answer = null;
                if (message.length > 1)
                    answer = process(message);
                else if (message[0] == 4)
                    answer = ATR;
                else
                    pinVerified = false;
                if (answer != null) {
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (Exception err) {
            // the socket closed: the card is out
        }
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private byte[] process(byte[] apdu) throws Exception {
        int ins = apdu[1] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (ins == 0xA4) {
            StringBuilder path = new StringBuilder();
            for (byte b : data)
                path.append(String.format("%02X", b));
            selected = files.get(path.toString());
            return status(selected == null ? 0x6A82 : 0x9000);
        }
        if (ins == 0xB0) {
            int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
            int le = apdu.length == 5 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
            if (selected == null || offset >= selected.length)
                return status(0x6B00);
            byte[] read = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le));
            return concat(read, status(0x9000));
        }
        if (ins == 0x20) {
            if (triesLeft == 0)
                return status(0x6983);
            StringBuilder given = new StringBuilder();
            for (int i = 0; i < (data[0] & 0x0F); i++)
                given.append((data[1 + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F);
            pinVerified = given.toString().equals(pin);
            triesLeft = pinVerified ? 3 : triesLeft - 1;
            return status(pinVerified ? 0x9000 : triesLeft == 0 ? 0x6983 : 0x63C0 | triesLeft);
        }
        if (ins == 0x22) {
            key = data[data.length - 1] == (byte) 0x82 ? authenticationKey : signatureKey;
            return status(0x9000);
        }
        if (ins == 0x2A) {
            if (!pinVerified || key == null)
                return status(0x6982);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            return concat(rsa.doFinal(data), status(0x9000));
        }
        return status(0x6D00);
    }

    private static byte[] concat(byte[] data, byte[] sw) {
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        System.arraycopy(sw, 0, answer, data.length, 2);
        return answer;
    }

    public static void main(String[] args) throws Exception {
        new VirtualCard(new File(args[0])).insert();
    }
}
