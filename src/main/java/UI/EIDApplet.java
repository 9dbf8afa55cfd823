/*
 * An applet that watches a smart card reader, reads an inserted eID card and reports the result to
 * the host page through public getters. init() builds the Swing layout and loads settings on the
 * event thread through InitModule, which runs initComponents, LoadParameters, the licence lookup
 * and LoadBackgroundImage in that order, then creates a BEIDPinger. The pinger is handed this
 * applet and the name of the public callback PingSmartCard. PingSmartCard maps each reader state
 * to a message and, for accepted card kinds, runs LoadEID, which reads the card, shows the owner,
 * may ask for the PIN and copies result strings into fields. Status flags such as eidRead and
 * signReady are shared by SetUI, LoadEID and the getters. stop() shuts the pinger and start()
 * rebuilds it, while destroy() and a JVM shutdown hook both call ExitApi.
 */
package UI;

import BaseUtils.ErrorDisplayer;
import BaseUtils.Grafics.GenericImage;
import BaseUtils.SystemSetup;

import EID.EIDAccessor;

import SmartCard.Engine.BEIDPinger;
import SmartCard.Engine.Enum_PingInfo;
import SmartCard.Engine.Enum_UIState;

import be.belgium.eid.eidlib.BeID;
import be.belgium.eid.exceptions.WrongPINException;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.smartcardio.CardTerminal;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Holds the Swing components and the per-session card state together. Status text changes go
 * through SetInfoText and SetActionDescriptionText, and component visibility goes through SetUI.
 */
public class EIDApplet extends JApplet {

    /**
     * Every label and the progress bar sit on this pane's default layer at absolute bounds. The
     * content pane's GroupLayout fixes the pane at 450 by 230 pixels.
     */
    private JLayeredPane jLayeredEID;
    private JLabel lblAbout;
    /**
     * The two lines of the wrapped action description that SetActionDescriptionText fills.
     */
    private JLabel lblActionDescription1;
    private JLabel lblActionDescription2;
    private JLabel lblBackgroundPicture;
    private JLabel lblCAbout;
    /**
     * Together with lblInfo1 and lblInfo3, these hold up to three wrapped lines of the status
     * message that SetInfoText fills.
     */
    private JLabel lblInfo1;
    private JLabel lblInfo2;
    private JLabel lblInfo3;
    private JLabel lblPicture;
    private javax.swing.JLabel lblVersion;
    /**
     * Set to 0 to 3 here, then reset to 0 to 4 by LoadEID, which advances it one step per reading
     * stage.
     */
    private javax.swing.JProgressBar pgProgress;

    /**
     * If building the UI or registering the hook throws, the pinger is stopped when it already
     * exists and the exception is written through ErrorDisplayer. validate and repaint still run
     * afterwards.
     */
    public void init() {
        try {
            // The UI is built and parameters are loaded on the event thread; invokeAndWait blocks
            // init() until that finishes, so validate() and repaint() below see the finished
            // layout. A host that calls init() on the event thread gets it run there directly.
            Runnable initModule = new Runnable() {

                public void run() {
                    InitModule();
                }
            };
            if (EventQueue.isDispatchThread())
                initModule.run();
            else
                EventQueue.invokeAndWait(initModule);
            // The hook reads beidPinger only when it runs, so it stops whichever pinger is current
            // at JVM exit, including one rebuilt by start(). The reference is kept so destroy()
            // can unregister it.
            Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread(new Runnable() {

                public void run() {
                    if (beidPinger != null)
                        beidPinger.ExitApi();
                }
            }));
        } catch (Exception ex) {
            if (beidPinger != null)
                beidPinger.ExitApi();
            ErrorDisplayer.Write(ex);
        }
        // Runs even after a failure, so whatever part of the layout was built is still shown.
        validate();
        repaint();
    }

    /**
     * Both destroy() and stop() call ExitApi; the pinger is only created in InitSmartCardScan, so
     * it stays null when parameters failed to load. start() makes a new one after a stop().
     */
    public void destroy() {
        if (beidPinger != null)
            beidPinger.ExitApi();
        // Unregisters the hook so ExitApi is not called a second time at JVM exit after destroy
        // has already called it.
        if (shutdownHook != null)
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
    }

    /**
     * Does nothing on the first start after init, because InitModule has already started the scan.
     * It acts only after stop() has shut down an existing pinger.
     */
    public void start() {
        if (pingerStopped) {
            pingerStopped = false;
            InitSmartCardScan();
        }
    }

    /**
     * pingerStopped is set only when a pinger exists. When parameter loading failed and no pinger
     * was made, a later start() therefore creates none.
     */
    public void stop() {
        if (beidPinger != null) {
            beidPinger.ExitApi();
            pingerStopped = true;
        }
    }

    /**
     * Builds the applet's components and layout.
     */
    private void initComponents() {

        jLayeredEID = new javax.swing.JLayeredPane();
        lblInfo1 = new javax.swing.JLabel();
        lblInfo2 = new javax.swing.JLabel();
        lblInfo3 = new javax.swing.JLabel();
        lblPicture = new javax.swing.JLabel();
        lblActionDescription1 = new javax.swing.JLabel();
        lblActionDescription2 = new javax.swing.JLabel();
        pgProgress = new javax.swing.JProgressBar();
        lblVersion = new javax.swing.JLabel();
        lblCAbout = new javax.swing.JLabel();
        lblAbout = new javax.swing.JLabel();
        lblBackgroundPicture = new javax.swing.JLabel();

        // A white, opaque background shows wherever the background image does not cover the pane.
        jLayeredEID.setBackground(new java.awt.Color(255, 255, 255));
        jLayeredEID.setOpaque(true);

        lblInfo1.setFont(new java.awt.Font("Verdana", Font.BOLD, 10));
        lblInfo1.setForeground(new java.awt.Color(51, 0, 51));
        lblInfo1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        lblInfo1.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        // The three info labels are stacked at y 100, 120 and 140, each 20 pixels high.
        // SetInfoText later replaces this font with one of the size it is given.
        lblInfo1.setBounds(40, 100, 290, 20);
        jLayeredEID.add(lblInfo1, javax.swing.JLayeredPane.DEFAULT_LAYER);

        lblInfo2.setFont(new java.awt.Font("Verdana", Font.BOLD, 10));
        lblInfo2.setForeground(new java.awt.Color(51, 0, 51));
        lblInfo2.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        lblInfo2.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        lblInfo2.setBounds(40, 120, 290, 20);
        jLayeredEID.add(lblInfo2, javax.swing.JLayeredPane.DEFAULT_LAYER);

        lblInfo3.setFont(new java.awt.Font("Verdana", Font.BOLD, 10));
        lblInfo3.setForeground(new java.awt.Color(51, 0, 51));
        lblInfo3.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        lblInfo3.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        lblInfo3.setBounds(40, 140, 290, 20);
        jLayeredEID.add(lblInfo3, javax.swing.JLayeredPane.DEFAULT_LAYER);

        lblPicture.setText("...");
        lblPicture.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        lblPicture.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        lblPicture.setOpaque(true);
        lblPicture.setPreferredSize(new java.awt.Dimension(84, 120));
        // An 84 by 120 photo box. LoadEID scales the card photo to exactly this size before
        // setting it as the icon.
        lblPicture.setBounds(348, 43, 84, 120);
        jLayeredEID.add(lblPicture, javax.swing.JLayeredPane.DEFAULT_LAYER);

        lblActionDescription1.setForeground(new java.awt.Color(51, 0, 51));
        lblActionDescription1.setText("...");
        lblActionDescription1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        lblActionDescription1.setFocusable(false);
        lblActionDescription1.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        // The description labels sit at y 125 and 147. SetActionDescriptionText splits one message
        // across the two.
        lblActionDescription1.setBounds(50, 125, 290, 20);
        jLayeredEID.add(lblActionDescription1, javax.swing.JLayeredPane.DEFAULT_LAYER);

        lblActionDescription2.setForeground(new java.awt.Color(51, 0, 51));
        lblActionDescription2.setText("...");
        lblActionDescription2.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        lblActionDescription2.setFocusable(false);
        lblActionDescription2.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        lblActionDescription2.setBounds(50, 147, 290, 20);
        jLayeredEID.add(lblActionDescription2, javax.swing.JLayeredPane.DEFAULT_LAYER);

        pgProgress.setForeground(new java.awt.Color(255, 153, 51));
        // These starting values apply only until LoadEID sets the range to 0 to 4.
        pgProgress.setMaximum(3);
        pgProgress.setValue(1);
        pgProgress.setBorderPainted(false);
        pgProgress.setFocusable(false);
        pgProgress.setPreferredSize(new java.awt.Dimension(141, 14));
        pgProgress.setBounds(40, 170, 266, 5);
        jLayeredEID.add(pgProgress, javax.swing.JLayeredPane.DEFAULT_LAYER);

        lblVersion.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 10));
        lblVersion.setForeground(new java.awt.Color(225, 231, 237));
        lblVersion.setText("Version:");
        // This starting position is replaced by SetCustomAbout or SetCustomAboutNoCustom, which
        // move the label to (250, 177).
        lblVersion.setBounds(130, 130, 170, 13);
        jLayeredEID.add(lblVersion, javax.swing.JLayeredPane.DEFAULT_LAYER);

        lblCAbout.setForeground(new java.awt.Color(139, 151, 166));
        lblCAbout.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        lblCAbout.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        lblCAbout.setBounds(250, 200, 290, 20);
        jLayeredEID.add(lblCAbout, javax.swing.JLayeredPane.DEFAULT_LAYER);

        lblAbout.setForeground(new java.awt.Color(139, 151, 166));
        // This starting text is replaced by SetCustomAbout or SetCustomAboutNoCustom, which put
        // the current year into it.
        lblAbout.setText("acmesoft.example 2010 - www.cardkit.example");
        lblAbout.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        lblAbout.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        // A click opens the site in the default browser through lblAboutMouseClicked.
        lblAbout.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblAboutMouseClicked(evt);
            }
        });
        lblAbout.setBounds(30, 200, 290, 14);
        jLayeredEID.add(lblAbout, javax.swing.JLayeredPane.DEFAULT_LAYER);

        lblBackgroundPicture.setText("lblBackgroundPicture");
        lblBackgroundPicture.setAlignmentY(0.0F);
        lblBackgroundPicture.setPreferredSize(new java.awt.Dimension(450, 230));
        lblBackgroundPicture.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        // The width of 110 is widened to 450 by LoadBackgroundImage, which also sets the image.
        lblBackgroundPicture.setBounds(0, 0, 110, 230);
        // Added last without a position, so it goes to the bottom of the default layer and paints
        // behind every label added before it.
        jLayeredEID.add(lblBackgroundPicture, javax.swing.JLayeredPane.DEFAULT_LAYER);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Both groups use the preferred size, so the content pane stays at 450 by 230 and does not
        // stretch with the applet.
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jLayeredEID, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 450, javax.swing.GroupLayout.PREFERRED_SIZE));
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jLayeredEID, javax.swing.GroupLayout.PREFERRED_SIZE, 230, javax.swing.GroupLayout.PREFERRED_SIZE));
    }

    /**
     * Opens the fixed site address only when java.awt.Desktop is supported on this platform.
     * Otherwise the click does nothing.
     */
    private void lblAboutMouseClicked(java.awt.event.MouseEvent evt) {
        try {
            URI uri = new URI("http://www.cardkit.example");
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                desktop.browse(uri);
            }
        } catch (Exception e) {
            // opening the site link is best-effort
        }
    }

    /**
     * Taken from code parameter 0. It is passed both to the licence lookup and to every
     * EIDAccessor.
     */
    private String verificationURL = "";
    private boolean requireCardValidation = true;
    private boolean requireCrlValidation = false;
    /**
     * -1 means no card type was given. Code parameter 3 sets it only when that parameter is one of
     * the digits 0 to 6.
     */
    private int expectedCardType = -1;
    private boolean loadEIDPersonalData = false;
    private boolean showSiteLink = true;
    /**
     * Stays empty unless code parameter 4 is given. LoadEID passes it to IsValidNationalNumber to
     * check whose card was inserted.
     */
    private String expectThisNationNumber = "";
    private String customAbout = "";
    /**
     * Shown after jarVersion in the version label. With both defaults the label reads "Version:
     * 015-001".
     */
    private String dllVersion = "001";
    /**
     * This and the Dutch messages below are defaults. LoadParameters replaces each one with the
     * applet parameter of the matching name when that parameter is non-empty.
     */
    private String noSmartCardReader = "Er is geen kaartlezer gevonden. Gelieve een kaartlezer aan te sluiten.";
    private String cardReaderInactive = "De kaartlezer is niet actief.";
    private String cardReaderInUse = "De kaartlezer wordt momenteel gebruikt door een ander programma. Sluit het programma en herstart uw browser.";
    private String cardReaderActive = "De kaartlezer is opgestart.";
    private String noCardFound = "Er is geen kaart aanwezig in de lezer. Gelieve uw kaart in de lezer te plaatsen.";
    private String invalidCard = "Dit is geen geldige eID kaart.";
    private String invalidType = "Het type kaart is niet correct";
    private String cardNotFromRequestedUser = "De eID-kaart komt niet overeen met de gevraagde gebruiker.";
    private String cardFound = "Er is een kaart gevonden.";
    private String readingCardInfo = "De eID-kaart wordt ingelezen...";
    private String cardReadingNotAllowed = "U heeft niet toegestaan om de EID kaart in te lezen.";
    private String welcomeText = "Welkom";
    private String giveYourPincode = "Geef uw pincode in om u te authenticeren...";
    private String attemptsLeft = "Resterende pogingen";
    private String pleaseWaitInfo = "Even geduld...";
    private String dataToSign = "";
    /**
     * Created only by InitSmartCardScan. It is stopped through ExitApi by stop, destroy, the
     * shutdown hook and init's error path.
     */
    private BEIDPinger beidPinger;
    private boolean pingerStopped = false;
    private Thread shutdownHook;
    /**
     * Set only when a PIN check in LoadEID reports 3 tries left. SignReady reports it only
     * together with eidRead.
     */
    private boolean signReady = false;
    private boolean busy = false;
    private String lastError = "";
    private boolean hasError = false;
    private boolean eidRead = false;
    /**
     * Set when the code parameters do not split into exactly 10 fields, or when LoadParameters
     * throws. InitModule then shows the ParamError state and never starts the pinger.
     */
    private boolean loadParamsError = false;
    /**
     * LoadParameters sets this to 2 or 0. A value of 2 adds the PIN dialog to LoadEID.
     */
    private int engineType = 0;
    /**
     * Set when the user cancels the PIN dialog. SetUI does not clear it, so it stays true for
     * later reads.
     */
    private boolean readingDenied = false;
    /**
     * These five strings are filled from the EIDAccessor after a successful read. SetUI does not
     * clear them, so they keep the last read's values until the next one.
     */
    private String resultSet = "";
    private String resultSet1 = "";
    private String resultSet2 = "";
    private String resultSet3 = "";
    private String resultSet4 = "";
    private boolean isDebug = false;
    private String jarVersion = "015";

    /**
     * The order matters here. initComponents must run first, because LoadParameters calls
     * SetCustomAbout on the labels. The licence lookup needs the URL and engine type that
     * LoadParameters sets, and the scan starts only after all of these.
     */
    private void InitModule() {
        isDebug = false;
        SystemSetup.IsDebug = isDebug;
        initComponents();
        // This branch runs only when isDebug is true. It loads the same settings as LoadParameters
        // from a built-in code string, then forces card type 0, turns personal data on and hides
        // the site link.
        if (isDebug) {
            engineType = 0;
            try {
                String curParam = "";
                String[] codeParams = SystemSetup
                        .RetrieveCodeParams("+2a6KZnfDooCYgJnWBpPgCmUoNFRZTKp3t8Hq1EFmP7psbn0rn22O48KViy6soKS/MLF8izo8yqMzOOsAyKgH2hRce9VrSZ/Azvg0Q8DXVqTxou87lJc1Zzmeb9yaVwOgDXHBT1hccg/ZwXzT8h1xNXgUDCbPWdE+o6cpuLzE+E02Fklu8dHECDO2lndkHVeRcTU2WWmj6FBKSiVOWeyPChcy3Y6npgLb7f7RlhGUBAVslWIn2mX1wqIN00cT0PPXIzEB8MZ6+9d7X0xw4rmKg==");
                if (codeParams.length == 10) {
                    verificationURL = codeParams[0];
                    if (codeParams[1].contentEquals("0"))
                        requireCardValidation = false;
                    if (codeParams[2].contentEquals("1"))
                        requireCrlValidation = true;
                    curParam = codeParams[3];
                    if (curParam.length() > 0) {
                        if (curParam.contentEquals("0")) {
                            expectedCardType = 0;
                        } else if (curParam.contentEquals("1")) {
                            expectedCardType = 1;
                        } else if (curParam.contentEquals("2")) {
                            expectedCardType = 2;
                        } else if (curParam.contentEquals("3")) {
                            expectedCardType = 3;
                        } else if (curParam.contentEquals("4")) {
                            expectedCardType = 4;
                        } else if (curParam.contentEquals("5")) {
                            expectedCardType = 5;
                        } else if (curParam.contentEquals("6")) {
                            expectedCardType = 6;
                        }
                    }
                    curParam = codeParams[4];
                    if (curParam.length() > 0)
                        expectThisNationNumber = curParam;
                    curParam = codeParams[5];
                    if (curParam.length() > 0 && curParam.contentEquals("2")) {
                        engineType = 2;
                    } else {
                        engineType = 0;
                    }
                    curParam = codeParams[6];
                    if (curParam.length() > 0 && curParam.contentEquals("1")) {
                        loadEIDPersonalData = true;
                    } else {
                        loadEIDPersonalData = false;
                    }
                    SystemSetup.browserInfo = codeParams[7];
                    SystemSetup.userAgentInfo = codeParams[8];
                    try {
                        curParam = codeParams[9];
                        if (curParam.length() > 0 && curParam.contentEquals("0")) {
                            showSiteLink = false;
                        } else {
                            showSiteLink = true;
                        }
                    } catch (Exception ex) {
                        showSiteLink = true;
                    }

                } else {
                    loadParamsError = true;
                }
                curParam = GetParam("NoSmartCardReader");
                if (curParam.length() > 0)
                    noSmartCardReader = curParam;
                curParam = GetParam("CardReaderInactive");
                if (curParam.length() > 0)
                    cardReaderInactive = curParam;
                curParam = GetParam("CardReaderInUse");
                if (curParam.length() > 0)
                    cardReaderInUse = curParam;
                curParam = GetParam("CardReaderActive");
                if (curParam.length() > 0)
                    cardReaderActive = curParam;
                curParam = GetParam("NoCardFound");
                if (curParam.length() > 0)
                    noCardFound = curParam;
                curParam = GetParam("InvalidCard");
                if (curParam.length() > 0)
                    invalidCard = curParam;
                curParam = GetParam("InvalidType");
                if (curParam.length() > 0)
                    invalidType = curParam;
                curParam = GetParam("CardFound");
                if (curParam.length() > 0)
                    cardFound = curParam;
                curParam = GetParam("CardNotFromRequestedUser");
                if (curParam.length() > 0)
                    cardNotFromRequestedUser = curParam;
                curParam = GetParam("ReadingCardInfo");
                if (curParam.length() > 0)
                    readingCardInfo = curParam;
                curParam = GetParam("CardReadingNotAllowed");
                if (curParam.length() > 0)
                    cardReadingNotAllowed = curParam;
                curParam = GetParam("WelcomeText");
                if (curParam.length() > 0)
                    welcomeText = curParam;
                curParam = GetParam("dllVersion");
                if (curParam.length() > 0)
                    dllVersion = curParam;
                curParam = GetParam("customAbout");
                if (curParam.length() > 0) {
                    customAbout = curParam;
                    SetCustomAbout(customAbout);
                } else {
                    SetCustomAboutNoCustom();
                }
                curParam = GetParam("PleaseWaitInfo");
                if (curParam.length() > 0)
                    pleaseWaitInfo = curParam;
                curParam = GetParam("AttemptsLeft");
                if (curParam.length() > 0)
                    attemptsLeft = curParam;
                curParam = GetParam("ProvidePin");
                if (curParam.length() > 0)
                    giveYourPincode = curParam;
            } catch (Exception err) {
                err.getMessage();
            }
            expectedCardType = 0;
            loadEIDPersonalData = true;
            showSiteLink = false;
        }
        try {
            LoadParameters();
        } catch (Exception err) {
            loadParamsError = true;
            ErrorDisplayer.Write(err);
        }
        ErrorDisplayer.Write("test");
        // Runs even when parameter loading failed, using whatever verificationURL and engineType
        // hold at that point.
        SystemSetup.RetrieveLicence(verificationURL, engineType);
        // Called after the licence lookup because the chosen background depends on
        // SystemSetup.IsRegistered.
        LoadBackgroundImage();
        // On a parameter error the scan is never started. The UI stays on the error message and no
        // card is ever read.
        if (loadParamsError) {
            SetUI(Enum_UIState.ParamError);
        } else {
            InitSmartCardScan();
        }
    }

    /**
     * Resets the UI and status flags to Init, then creates the pinger with this applet and the
     * callback name. It returns true only when the constructor completes, and its callers ignore
     * the result.
     */
    private boolean InitSmartCardScan() {
        SetUI(Enum_UIState.Init);
        try {
            beidPinger = new BEIDPinger(this, "PingSmartCard");
            return true;
        } catch (UnsatisfiedLinkError err) {
            ErrorDisplayer.Write(new Exception(err.getMessage()));
            return false;
        } catch (Exception ex) {
            ErrorDisplayer.Write(ex);
            return false;
        }
    }

    /**
     * The year comes from the current date formatted as yyyy. lblCAbout at x 218 shows " - "
     * followed by the custom text. The site link's visibility follows showSiteLink, so this must
     * run after that flag is parsed, as LoadParameters does.
     */
    private void SetCustomAbout(String cAbout) {
        Date datum = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy");
        lblAbout.setLocation(30, 200);
        lblAbout.setText("acmesoft.example " + dateFormat.format(datum) + " - cardkit.example");
        lblAbout.setVisible(showSiteLink);
        lblCAbout.setLocation(218, 200);
        lblCAbout.setText(" - " + cAbout);
        lblVersion.setLocation(250, 177);
        lblVersion.setText("Version: " + jarVersion + "-" + dllVersion);
    }

    /**
     * Does the same as SetCustomAbout but leaves lblCAbout without text.
     */
    private void SetCustomAboutNoCustom() {
        Date datum = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy");
        lblAbout.setLocation(30, 200);
        lblAbout.setText("acmesoft.example " + dateFormat.format(datum) + " - cardkit.example");
        lblAbout.setVisible(showSiteLink);
        lblCAbout.setLocation(218, 200);
        lblVersion.setLocation(250, 177);
        lblVersion.setText("Version: " + jarVersion + "-" + dllVersion);
    }

    /**
     * Wraps the message at the last space that keeps a line under 45 characters, and uses
     * letterHeigth as the bold font size for all three lines. For a 60-character text with spaces
     * at 10, 30 and 50, the loop keeps 11, then 31, and stops at 51. Line one is characters 0 to
     * 29 without the space, and the 29 characters after index 31 go on line two.
     */
    private void SetInfoText(String infoString, int letterHeigth) {
        int maxCount = 45;
        Font fontInfo = new Font("Verdana", Font.BOLD, letterHeigth);
        lblInfo1.setFont(fontInfo);
        lblInfo2.setFont(fontInfo);
        lblInfo3.setFont(fontInfo);

        if (infoString.length() > maxCount) {
            int curIndex = -1;
            int bestIndex = 0;
            boolean endSearch = false;

            //First Line
            while (!endSearch) {
                // indexOf treats the starting -1 as 0. Adding 1 turns "no more spaces" (-1) into
                // 0, which fails the check and ends the loop.
                curIndex = infoString.indexOf(" ", curIndex) + 1;
                if (curIndex > 0 && curIndex < maxCount && curIndex != bestIndex) {
                    bestIndex = curIndex;
                } else {
                    endSearch = true;
                }
            }
            lblInfo1.setText(infoString.substring(0, bestIndex - 1));
            // The rest starts after the space, so the next line does not begin with it.
            infoString = infoString.substring(bestIndex);
            if (infoString.length() <= maxCount) {
                lblInfo2.setText(infoString);
                lblInfo3.setText("");
            } else {
                //Second Line
                endSearch = false;
                curIndex = 0;
                bestIndex = 0;
                while (!endSearch) {
                    curIndex = infoString.indexOf(" ", curIndex) + 1;
                    if (curIndex > 0 && curIndex < maxCount && curIndex != bestIndex) {
                        bestIndex = curIndex;
                    } else {
                        endSearch = true;
                    }
                }
                lblInfo2.setText(infoString.substring(0, bestIndex - 1));
                // The third line takes whatever remains, with no length limit.
                lblInfo3.setText(infoString.substring(bestIndex));
            }
        } else {
            lblInfo1.setText(infoString);
            lblInfo2.setText("");
            lblInfo3.setText("");
        }
        // Always makes the three lines visible, which also undoes an earlier
        // SetInfoVisible(false).
        SetInfoVisible(true);
    }

    private void SetInfoVisible(boolean visible) {
        lblInfo1.setVisible(visible);
        lblInfo2.setVisible(visible);
        lblInfo3.setVisible(visible);
        RepaintWindow();
    }

    /**
     * Uses the same wrapping as SetInfoText with a 50-character limit and only two lines. The
     * second line takes the whole remainder.
     */
    private void SetActionDescriptionText(String infoString) {
        int maxCount = 50;

        if (infoString.length() > maxCount) {
            int curIndex = -1;
            int bestIndex = 0;
            boolean endSearch = false;

            //First Line
            while (!endSearch) {
                curIndex = infoString.indexOf(" ", curIndex) + 1;
                if (curIndex > 0 && curIndex < maxCount && curIndex != bestIndex) {
                    bestIndex = curIndex;
                } else {
                    endSearch = true;
                }
            }
            lblActionDescription1.setText(infoString.substring(0, bestIndex - 1));
            lblActionDescription2.setText(infoString.substring(bestIndex));
        } else {
            lblActionDescription1.setText(infoString);
            lblActionDescription2.setText("");
        }
        SetActionDescriptionVisible(true);
    }

    private void SetActionDescriptionVisible(boolean visible) {
        lblActionDescription1.setVisible(visible);
        lblActionDescription2.setVisible(visible);
        RepaintWindow();
    }

    private void RepaintWindow() {
        // Paints the visible area synchronously instead of queuing a repaint. Each progress step
        // therefore shows while LoadEID is still working within the same call.
        jLayeredEID.paintImmediately(jLayeredEID.getVisibleRect());
    }

    /**
     * Returns "" when the parameter is absent or getParameter throws. Callers then test only the
     * length to decide whether to replace a default.
     */
    private String GetParam(String paramName) {
        try {
            if (getParameter(paramName) == null) {
                return "";
            } else {
                return getParameter(paramName);
            }
        } catch (Exception err) {
            return "";
        }
    }

    /**
     * Reads CodeParams, which SystemSetup.RetrieveCodeParams must turn into exactly 10 fields. In
     * order they are: URL, card validation ("0" disables it), CRL validation ("1" enables it),
     * card type, national number, engine ("2" selects it), personal data ("1" loads it), browser
     * info, user agent info and site link ("0" hides it). After that, each message parameter
     * overrides its default when non-empty.
     */
    private void LoadParameters() throws Exception {
        String curParam = "";
        try {
            if (!isDebug) {
                curParam = GetParam("CodeParams");
                String[] codeParams = SystemSetup.RetrieveCodeParams(curParam);
                if (codeParams.length == 10) {
                    verificationURL = codeParams[0];
                    // Only "0" changes this setting. Any other value keeps the default true, and
                    // it is never set back to true if it was already false.
                    if (codeParams[1].contentEquals("0"))
                        requireCardValidation = false;
                    if (codeParams[2].contentEquals("1"))
                        requireCrlValidation = true;
                    curParam = codeParams[3];
                    // Values outside 0 to 6 leave expectedCardType at its previous value, which
                    // starts as -1.
                    if (curParam.length() > 0) {
                        if (curParam.contentEquals("0")) {
                            expectedCardType = 0;
                        } else if (curParam.contentEquals("1")) {
                            expectedCardType = 1;
                        } else if (curParam.contentEquals("2")) {
                            expectedCardType = 2;
                        } else if (curParam.contentEquals("3")) {
                            expectedCardType = 3;
                        } else if (curParam.contentEquals("4")) {
                            expectedCardType = 4;
                        } else if (curParam.contentEquals("5")) {
                            expectedCardType = 5;
                        } else if (curParam.contentEquals("6")) {
                            expectedCardType = 6;
                        }
                    }
                    curParam = codeParams[4];
                    if (curParam.length() > 0)
                        expectThisNationNumber = curParam;
                    curParam = codeParams[5];
                    if (curParam.length() > 0 && curParam.contentEquals("2")) {
                        engineType = 2;
                    } else {
                        engineType = 0;
                    }
                    curParam = codeParams[6];
                    if (curParam.length() > 0 && curParam.contentEquals("1")) {
                        loadEIDPersonalData = true;
                    } else {
                        loadEIDPersonalData = false;
                    }
                    SystemSetup.browserInfo = codeParams[7];
                    SystemSetup.userAgentInfo = codeParams[8];
                    try {
                        curParam = codeParams[9];
                        if (curParam.length() > 0 && curParam.contentEquals("0")) {
                            showSiteLink = false;
                        } else {
                            showSiteLink = true;
                        }
                    } catch (Exception ex) {
                        showSiteLink = true;
                    }

                } else {
                    // A wrong field count flags the error, but the message parameters below are
                    // still read.
                    loadParamsError = true;
                }
                curParam = GetParam("NoSmartCardReader");
                if (curParam.length() > 0)
                    noSmartCardReader = curParam;
                curParam = GetParam("CardReaderInactive");
                if (curParam.length() > 0)
                    cardReaderInactive = curParam;
                curParam = GetParam("CardReaderInUse");
                if (curParam.length() > 0)
                    cardReaderInUse = curParam;
                curParam = GetParam("CardReaderActive");
                if (curParam.length() > 0)
                    cardReaderActive = curParam;
                curParam = GetParam("NoCardFound");
                if (curParam.length() > 0)
                    noCardFound = curParam;
                curParam = GetParam("InvalidCard");
                if (curParam.length() > 0)
                    invalidCard = curParam;
                curParam = GetParam("InvalidType");
                if (curParam.length() > 0)
                    invalidType = curParam;
                curParam = GetParam("CardFound");
                if (curParam.length() > 0)
                    cardFound = curParam;
                curParam = GetParam("CardNotFromRequestedUser");
                if (curParam.length() > 0)
                    cardNotFromRequestedUser = curParam;
                curParam = GetParam("ReadingCardInfo");
                if (curParam.length() > 0)
                    readingCardInfo = curParam;
                curParam = GetParam("CardReadingNotAllowed");
                if (curParam.length() > 0)
                    cardReadingNotAllowed = curParam;
                curParam = GetParam("WelcomeText");
                if (curParam.length() > 0)
                    welcomeText = curParam;
                curParam = GetParam("dllVersion");
                if (curParam.length() > 0)
                    dllVersion = curParam;
                // Read after showSiteLink is parsed, because both about methods use that flag to
                // show or hide the site link.
                curParam = GetParam("customAbout");
                if (curParam.length() > 0) {
                    customAbout = curParam;
                    SetCustomAbout(customAbout);
                } else {
                    SetCustomAboutNoCustom();
                }
                curParam = GetParam("PleaseWaitInfo");
                if (curParam.length() > 0)
                    pleaseWaitInfo = curParam;
                curParam = GetParam("AttemptsLeft");
                if (curParam.length() > 0)
                    attemptsLeft = curParam;
                curParam = GetParam("ProvidePin");
                if (curParam.length() > 0)
                    giveYourPincode = curParam;
            } else {
                // In debug mode the about labels are still laid out with the default texts.
                SetCustomAboutNoCustom();
            }
        } catch (Exception err) {
            // Passes the exception up to InitModule, which sets loadParamsError and writes it.
            throw err;
        }
    }

    /**
     * The state most recently passed to SetUI.
     */
    Enum_UIState curUIState = Enum_UIState.Init;

    /**
     * Always hides the progress bar first, then shows or hides the parts each state needs.
     * ParamError and Init also clear the status flags, so the getters report that nothing is
     * ready. Load_Card shows the bar and clears eidRead, so EIDRead() is false while a card is
     * being read. States without a branch only get the bar hidden and the site link reapplied.
     */
    private void SetUI(Enum_UIState uiState) {
        pgProgress.setVisible(false);
        curUIState = uiState;
        if (uiState == Enum_UIState.ParamError) {
            signReady = false;
            busy = false;
            lastError = "";
            hasError = false;
            eidRead = false;
            SetInfoVisible(false);
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
            SetActionDescriptionVisible(false);
            // The info lines were hidden just above, and SetInfoText makes them visible again with
            // the error message at size 10.
            SetInfoText("Load params error: Check initialisation!", 10);
        } else if (uiState == Enum_UIState.Init) {
            signReady = false;
            busy = false;
            lastError = "";
            hasError = false;
            eidRead = false;
            SetInfoVisible(false);
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
            SetActionDescriptionVisible(false);
            SetInfoText("...", 14);
        } else if (uiState == Enum_UIState.No_Card) {
            SetActionDescriptionVisible(false);
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
        } else if (uiState == Enum_UIState.Load_Card) {
            pgProgress.setVisible(true);
            lblPicture.setVisible(false);
            eidRead = false;
        } else if (uiState == Enum_UIState.Display_Card) {
            pgProgress.setVisible(false);
            // The photo is shown only when personal data, and with it the photo, was loaded.
            lblPicture.setVisible(loadEIDPersonalData);
        } else if (uiState == Enum_UIState.Display_CardNotFromRequestedUser) {
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
        } else if (uiState == Enum_UIState.Card_Not_Allowed) {
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
            SetActionDescriptionVisible(false);
        } else if (uiState == Enum_UIState.Display_Signing) {
            pgProgress.setVisible(false);
            lblPicture.setVisible(loadEIDPersonalData);
        } else if (uiState == Enum_UIState.Goodbye) {
            pgProgress.setVisible(false);
            lblPicture.setVisible(loadEIDPersonalData);
        } else if (uiState == Enum_UIState.OsNotSupported) {
            SetInfoText("This operating system is not supported.", 10);
            SetActionDescriptionVisible(false);
        } else if (uiState == Enum_UIState.Reading_Card_Not_Allowed) {
            SetInfoText(cardReadingNotAllowed + "foutieve kaart", 10);
            SetActionDescriptionVisible(false);
        } else if (uiState == Enum_UIState.Unable_To_Connect_To_OCSP) {
            SetActionDescriptionVisible(false);
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
            SetInfoText("Cannot connect to the OCSP server! If you are behind a proxy, ask the administrator to allow the OCSP protocol!", 10);
        }
        // Reapplied on every state change, so the site link follows showSiteLink whatever a branch
        // above has done.
        lblAbout.setVisible(showSiteLink);
    }

    /**
     * Sizes the applet and the background label to the full 450 by 230 pixels. It then picks one
     * of two bundled images depending on SystemSetup.IsRegistered.
     */
    private void LoadBackgroundImage() {
        setBounds(0, 0, 450, 230);
        lblBackgroundPicture.setBounds(0, 0, 450, 230);
        GenericImage curPicture = null;
        if (SystemSetup.IsRegistered()) {
            curPicture = new GenericImage("MyResources/bg.gif");
        } else {
            curPicture = new GenericImage("MyResources/bgDev.gif");
        }
        lblBackgroundPicture.setIcon(curPicture.getImage());
    }

    //************************************************* Api Controls
    public void PingSmartCard(Enum_PingInfo pingInfo, CardTerminal reader) {
        SetInfoText(TranslatePingInfo(pingInfo), 10);
        if (pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_EID || pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_KIDS || pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_FOREIGNER) {
            // LoadParameters sets engineType only to 0 or 2, and both branches read the card. The
            // only difference, the PIN dialog, is decided inside LoadEID.
            if (engineType == 0)
                LoadEID(reader);
            else if (engineType == 2)
                LoadEID(reader);
        } else {
            if (pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_SIS || pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_UNKNOWN) {
                SetUI(Enum_UIState.Card_Not_Allowed);
            } else {
                SetUI(Enum_UIState.No_Card);
            }
        }
    }

    /**
     * Maps a reader state to one of the configurable messages. All states meaning "no usable
     * reader" give noSmartCardReader. Any state not listed falls back to cardReaderInactive, or to
     * the enum name in debug mode.
     */
    private String TranslatePingInfo(Enum_PingInfo pingInfo) {
        if (pingInfo == Enum_PingInfo.SCARD_STATE_IGNORE) {
            return noSmartCardReader;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_UNKNOWN) {
            return noSmartCardReader;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_NOCARDREADERSFOUND) {
            return noSmartCardReader;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_UNAWARE) {
            return noSmartCardReader;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_UNAVAILABLE) {
            return noSmartCardReader;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_EMPTY) {
            return noCardFound;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_EID || pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_FOREIGNER || pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_KIDS) {
            return cardFound;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_SIS || pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_UNKNOWN) {
            return invalidCard;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_EXCLUSIVE) {
            return cardReaderInactive;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_INUSE) {
            return cardReaderInUse;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_MUTE) {
            return cardReaderInactive;
        } else {
            if (isDebug)
                return pingInfo.toString();
            return cardReaderInactive;
        }
    }

    public boolean HasError() {
        return hasError;
    }

    public String GetError() {
        return lastError;
    }

    /**
     * True only when a PIN check succeeded and the card data has been stored.
     */
    public boolean SignReady() {
        return signReady && EIDRead();
    }

    public boolean Busy() {
        return busy;
    }

    public boolean EIDRead() {
        return eidRead;
    }

    /**
     * Returns true in every case, without checking anything.
     */
    public boolean EIDIsInstalled() {
        return true;
    }

    public boolean DeniedByUser() {
        return readingDenied;
    }

    public String ResultSet() {
        return resultSet;
    }

    public String ResultSet1() {
        return resultSet1;
    }

    public String ResultSet2() {
        return resultSet2;
    }

    public String ResultSet3() {
        return resultSet3;
    }

    public String ResultSet4() {
        return resultSet4;
    }

    /**
     * Replaced on each LoadEID call and kept afterwards.
     */
    private EIDAccessor curEIDAccessor = null;

    /**
     * Reads the card in stages and advances the progress bar from 0 to 4. It checks that the card
     * is allowed, shows the owner's name and optional photo, then checks the expected national
     * number. With engine 2 it also asks for the PIN, and then it stores the result strings. It
     * returns false only when an exception reaches the outer catch, and PingSmartCard ignores the
     * result.
     */
    private boolean LoadEID(CardTerminal reader) {
        boolean hasLoaded = true;
        boolean curEidRead = false;
        SetUI(Enum_UIState.Load_Card);
        try {
            pgProgress.setMinimum(0);
            pgProgress.setMaximum(4);
            pgProgress.setValue(0);
            SetActionDescriptionText(readingCardInfo);
            SetActionDescriptionVisible(true);
            pgProgress.setValue(1);
            RepaintWindow();

            BeID card = new BeID(reader.getName(), false);
            // The accessor is built with every loading and validation setting. The photo, owner
            // name and data strings used below are all taken from it afterwards.
            curEIDAccessor = new EIDAccessor(card, loadEIDPersonalData, engineType, false, verificationURL, expectedCardType, requireCardValidation, requireCrlValidation);
            // The card is released as soon as the accessor exists. The PIN loop reconnects only
            // around each verification.
            card.disconnect();
            pgProgress.setValue(2);
            RepaintWindow();
            if (curEIDAccessor.IsAllowedCard()) {
                if (loadEIDPersonalData) {
                    ImageIcon curIcon = curEIDAccessor.GetEIDPicture();
                    GenericImage curPicture = new GenericImage(curIcon);
                    curPicture.Resize(84, 120);
                    lblPicture.setIcon(curPicture.getImage());
                }
                pgProgress.setValue(3);
                RepaintWindow();
                SetActionDescriptionVisible(false);
                // The welcome text uses size 12 and replaces the "card found" message shown by
                // PingSmartCard.
                SetInfoText(welcomeText + " " + curEIDAccessor.GetOwnerName(), 12);
                pgProgress.setValue(4);
                RepaintWindow();

                // Cards that fail this check skip the PIN dialog and get no result strings.
                if (curEIDAccessor.IsValidNationalNumber(expectThisNationNumber)) {
                    SetUI(Enum_UIState.Display_Card);
                    if (engineType == 2) {
                        JLabel lblMessage = new JLabel();
                        JLabel lblMessage2 = new JLabel();
                        IntTextDocument doc = new IntTextDocument();
                        final JPasswordField txtPincode = new JPasswordField(doc, "", 4);
                        txtPincode.addAncestorListener(new RequestFocusListener());
                        Object[] ob = {lblMessage, lblMessage2, txtPincode};
                        // -1 marks the first prompt, which shows no attempts line. The loop ends
                        // when a check reports 3 tries left, which is treated as success, when 0
                        // tries remain, on cancel, or on any other error. For example, a wrong
                        // first PIN leaving 2 tries shows "Resterende pogingen: 2" and asks again.
                        // A correct second PIN returning 3 sets signReady and ends the loop.
                        int intAttemptsLeft = -1;
                        while (intAttemptsLeft != 3) {
                            if (intAttemptsLeft > -1) {
                                lblMessage.setText(giveYourPincode);
                                lblMessage2.setText(attemptsLeft + ": " + intAttemptsLeft);
                            } else {
                                lblMessage.setText(giveYourPincode);
                                lblMessage2.setText("");
                            }
                            txtPincode.setText("");
                            int result = JOptionPane.showConfirmDialog(rootPane, ob, "Pincode", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                            // Cancel or closing the dialog counts as the user refusing.
                            if (result == JOptionPane.OK_OPTION) {
                                try {
                                    try {
                                        String strPinCode = new String(txtPincode.getPassword());
                                        card.connect();
                                        intAttemptsLeft = card.verifyPIN(strPinCode);
                                    } catch (WrongPINException ex) {
                                        // A wrong PIN is not an error here: the remaining count
                                        // drives the next prompt.
                                        intAttemptsLeft = ex.getNumberOfTriesLeft();
                                    } finally {
                                        // Runs after every attempt, whether it succeeded or not,
                                        // so the card is never left connected between prompts.
                                        card.disconnect();
                                    }
                                    if (intAttemptsLeft == 3) {
                                        signReady = true;
                                    } else if (intAttemptsLeft == 0) {
                                        // With no tries left the loop stops without signReady. The
                                        // result strings below are still filled.
                                        break;
                                    }
                                } catch (Exception ex) {
                                    // Any other failure is shown to the user in a message dialog
                                    // and ends the loop.
                                    JOptionPane.showMessageDialog(rootPane, ex.toString());
                                    break;
                                }
                            } else {
                                readingDenied = true;
                                break;
                            }
                        }
                    }
                    // Filled for engine 0 without any PIN check. For engine 2 they are also filled
                    // after a cancel or failed PIN, and only signReady tells the difference.
                    resultSet = curEIDAccessor.GetData();
                    resultSet1 = curEIDAccessor.GetData1("");
                    resultSet2 = curEIDAccessor.GetData2();
                    resultSet3 = curEIDAccessor.GetData3();
                    resultSet4 = curEIDAccessor.GetData4();
                    curEidRead = true;
                } else {
                    // A card from another person leaves eidRead false and keeps the old result
                    // strings.
                    SetUI(Enum_UIState.Display_CardNotFromRequestedUser);
                    if (isDebug)
                        SetInfoText(cardNotFromRequestedUser + " : " + expectThisNationNumber, 12);
                    else
                        SetInfoText(cardNotFromRequestedUser, 12);
                    curEidRead = false;
                }
            } else {
                // The message is set before SetUI, and Card_Not_Allowed does not touch the info
                // lines, so the message stays visible.
                if (curEIDAccessor.IsRevoked()) {
                    SetInfoText(invalidCard, 10);
                    SetUI(Enum_UIState.Card_Not_Allowed);
                } else {
                    SetInfoText(invalidType, 10);
                    SetUI(Enum_UIState.Card_Not_Allowed);
                }
            }
            // Assigned only after every step has finished. An exception skips it, leaving eidRead
            // false as Load_Card set it.
            eidRead = curEidRead;
        } catch (Exception err) {
            ErrorDisplayer.Write("----------------------------------------------------------------------------------- ERROR");
            ErrorDisplayer.Write(err);
            try {
                hasLoaded = false;
                SetUI(Enum_UIState.No_Card);
            } catch (Exception ex) {
                ErrorDisplayer.Write(ex);
            }
        }
        return hasLoaded;
    }
}
