/*
 * Runs the applets outside a browser: start gives an applet a stub whose only answers are its
 * parameter map, shows it in a frame on the event thread, then calls init and start, and stop
 * undoes that in reverse order. The local PKI and licence service are started once per JVM, and
 * system properties point the code at them. Cards are inserted as copies of a sample folder with
 * some properties overridden. The remaining helpers poll the info labels and the open option pane,
 * so a test can wait on the applet and answer its PIN dialogs from its own thread.
 */
package UI;

import BaseUtils.BASE64Encoder;
import BaseUtils.SystemSetup;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.smartcardio.TerminalFactory;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import standin.LicenceServiceStandIn;
import standin.Pki;
import standin.VirtualCard;

/**
 * Runs the applets as their host does (a stub giving the parameters, a window, init and start),
 * with the stand-in PKI and cards.
 */
class AppletHarness {

    static final String NO_CARD = "Er is geen kaart aanwezig in de lezer. Gelieve uw kaart in de lezer te plaatsen.";
    private static Pki pki;

    /** The stand-in PKI and licence service, and the settings that point the applets at them. */
    static synchronized void startStandIns() throws Exception {
        // The static pki doubles as the started-once flag; synchronized keeps two callers from
        // publishing the services twice.
        if (pki != null)
            return;
        pki = new Pki(Pki.port());
        LicenceServiceStandIn.publish();
        // RetrieveLicence reads this property and builds its LicenceService from that address
        // instead of the default one.
        System.setProperty("eid.licence.url", LicenceServiceStandIn.url() + "?wsdl");
        // Timestamp requests go to the PKI's /tsa path; the signing tests expect a timestamp token
        // on every signature.
        System.setProperty("eid.tsa.url", Pki.url() + "/tsa");
    }

    /** The CodeParams parameter, encrypted as the site encrypts it. */
    static String codeParams(String... fields) throws Exception {
        // Fields are joined with "\n", the separator RetrieveCodeParams splits on, so an empty
        // string here becomes an empty field.
        return BASE64Encoder.toBase64String(SystemSetup.SetCodeParams(String.join("\n", fields)));
    }

    static <T extends JApplet> T start(T applet, Map<String, String> parameters) throws Exception {
        // getParameter answers from the map, so an absent key gives null; document base, code base
        // and context are all null.
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return parameters.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        startStandIns();
        waitForEmptyReader(); // else the applet may still see the last test's card
        // invokeAndWait returns only after the frame is built and shown on the event thread, so
        // init runs on an applet that already has a window.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame(applet.getClass().getSimpleName());
            frame.add(applet);
            frame.setSize(470, 270);
            frame.setVisible(true);
        });
        applet.init();
        applet.start();
        return applet;
    }

    static void stop(JApplet applet) {
        applet.stop();
        applet.destroy();
        // The window is disposed after destroy; an applet that start never placed in a frame has
        // no window ancestor here.
        SwingUtilities.getWindowAncestor(applet).dispose();
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        // getDeclaredField looks only in the object's own class, not its superclasses;
        // setAccessible opens private fields to the test.
        field.setAccessible(true);
        return field.get(target);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The info text, put back together from its three lines. */
    static String infoText(JApplet applet) {
        StringBuilder text = new StringBuilder();
        try {
            for (String label : new String[] {"lblInfo1", "lblInfo2", "lblInfo3"}) {
                // A missing field or other failure returns the exception text, which then fails a
                // comparison instead of throwing inside a wait loop.
                String line = ((JLabel) field(applet, label)).getText();
                // Empty lines are skipped and the rest joined with single spaces: "A", "", "B"
                // gives "A B".
                if (!line.isEmpty())
                    text.append(text.length() > 0 ? " " : "").append(line);
            }
        } catch (Exception err) {
            return err.toString();
        }
        return text.toString();
    }

    static void waitFor(BooleanSupplier condition, Supplier<String> what) throws Exception {
        // Each wait allows 60 seconds, polled every 100 ms; the description supplier is called
        // only on timeout.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what.get());
            Thread.sleep(100);
        }
    }

    static void waitForText(JApplet applet, String expected) throws Exception {
        // startsWith lets a test match the first sentence of a longer message.
        waitFor(() -> infoText(applet).startsWith(expected), () -> "\"" + expected + "\", shown: \"" + infoText(applet) + "\"");
    }

    /** A copy of the sample card with some properties changed. */
    static File cardFolder(String... overrides) throws Exception {
        File source = new File("stubs/sample-card");
        File folder = Files.createTempDirectory("card").toFile();
        Properties card = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(source, "card.properties")), StandardCharsets.UTF_8)) {
            card.load(in);
        }
        // Overrides come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int i = 0; i < overrides.length; i += 2)
            card.setProperty(overrides[i], overrides[i + 1]);
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(new File(folder, "card.properties")), StandardCharsets.UTF_8)) {
            card.store(out, null);
        }
        // Only card.properties is rewritten, read and written in UTF-8; the photo is copied
        // unchanged.
        Files.copy(new File(source, "photo.jpg").toPath(), new File(folder, "photo.jpg").toPath());
        return folder;
    }

    /** The reader notices a removed card a moment after its socket closed. */
    static void waitForEmptyReader() throws Exception {
        // Blocks at most 30 seconds for the reader to report no card; the boolean result is
        // ignored, so a card still present then does not fail here.
        TerminalFactory.getDefault().terminals().getTerminal("Virtual PCD 00 00").waitForCardAbsent(30000);
    }

    static VirtualCard insertCard(String... overrides) throws Exception {
        startStandIns();
        // Waiting first keeps a new card from going in while the reader still reports the previous
        // one.
        waitForEmptyReader();
        VirtualCard card = new VirtualCard(cardFolder(overrides));
        card.insert();
        return card;
    }

    /**
     * Waits for a PIN dialog, types the PIN (null cancels) and confirms; returns the dialog's
     * label texts.
     */
    static String answerPin(String pin) throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        // The one-element array lets the lambda hand back the pane it found.
        waitFor(() -> (pane[0] = showingPane()) != null, () -> "the PIN dialog");
        Thread.sleep(300); // as a person would: the dialog settles before it is answered
        StringBuilder labels = new StringBuilder();
        // The labels are read and the pane answered on the event thread, where Swing components
        // are meant to be touched.
        SwingUtilities.invokeAndWait(() -> {
            for (Object part : (Object[]) pane[0].getMessage())
                if (part instanceof JLabel)
                    labels.append(((JLabel) part).getText()).append('\n');
            if (pin == null) {
                // Setting CANCEL_OPTION as the value closes the dialog as cancelled, with the
                // password field left empty.
                pane[0].setValue(JOptionPane.CANCEL_OPTION);
                return;
            }
            for (Object part : (Object[]) pane[0].getMessage())
                if (part instanceof JPasswordField)
                    ((JPasswordField) part).setText(pin);
            // The PIN goes into every password field of the message before OK is set, because
            // setting the value closes the dialog.
            pane[0].setValue(JOptionPane.OK_OPTION);
        });
        // Waiting for the pane to vanish keeps the next answerPin from finding this same dialog
        // again.
        waitFor(() -> showingPane() == null, () -> "the PIN dialog to close");
        return labels.toString();
    }

    static JOptionPane showingPane() {
        // Only a showing JDialog whose first content component is a JOptionPane counts, and the
        // first one found is returned.
        for (Window window : Window.getWindows())
            if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane)
                return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
        return null;
    }
}
