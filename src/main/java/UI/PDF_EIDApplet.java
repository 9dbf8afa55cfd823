/*
 * Runs an applet that watches a card reader, reads an eID card through EIDAccessor and signs PDF
 * files with it. The files are either picked by the user or downloaded from a server and uploaded
 * again after signing. init builds the widgets on the event thread through InitModule, which loads
 * the CodeParams and message parameters and then starts a BEIDPinger that reports reader states
 * back through the public PingSmartCard method. PingSmartCard calls LoadEID, which creates the
 * shared curEIDAccessor. After that it either signs the server files at once (engineType 1) or
 * shows the sign button, whose handler calls SignPDF per chosen file. The busy flag keeps card
 * pings from interfering while signing, and public getters expose the status flags and result
 * strings.
 */
package UI;

import BaseUtils.ErrorDisplayer;
import BaseUtils.ErrorLogging;
import BaseUtils.ExtensionFileFilter;
import BaseUtils.Grafics.GenericImage;
import BaseUtils.SystemSetup;

import EID.EIDAccessor;

import SmartCard.Engine.BEIDPinger;
import SmartCard.Engine.Enum_PingInfo;
import SmartCard.Engine.Enum_UIState;

import be.belgium.eid.eidlib.BeID;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.smartcardio.CardTerminal;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

/**
 * Widgets sit at fixed pixel bounds inside one JLayeredPane, and SetUI switches their visibility
 * per Enum_UIState. The plain fields further down hold configuration from LoadParameters and
 * status that the public getters read.
 */
public class PDF_EIDApplet extends JApplet {
    /**
     * Shares its bounds with btnSignPDF. Every SetUI call hides both buttons first, and only
     * Install_EID shows this one while only Display_SignPDF shows the sign button.
     */
    private JButton btnOpenBelgiumEIDWebsite;
    private JButton btnSignPDF;
    private JLayeredPane jLayeredEID;
    private JLabel lblAbout;
    private JLabel lblActionDescription1;
    private JLabel lblActionDescription2;
    private JLabel lblBackgroundPicture;
    private JLabel lblCAbout;
    private JLabel lblInfo1;
    private JLabel lblInfo2;
    private JLabel lblInfo3;
    /**
     * Shows the card holder photo. LoadEID scales the photo to this label's 84 by 120 size.
     */
    private JLabel lblPicture;
    private JLabel lblSupportUrl;
    private JLabel lblVersion;
    /**
     * Gets its range reset to 0..4 in LoadEID, which steps it once per stage of reading a card.
     */
    private JProgressBar pgProgress;

    @Override
    public void init() {
        try {
            Runnable initModule = new Runnable () {
                public void run() {
                    InitModule();
                }
            };
            // EventQueue.invokeAndWait throws when called from the dispatch thread itself, so in
            // that case the runnable is run directly.
            if (EventQueue.isDispatchThread()) {
                initModule.run();
            } else {
                // Blocks until InitModule has finished, so the shutdown hook below is only added
                // once the pinger may exist.
                EventQueue.invokeAndWait(initModule);
            }
            // The hook is kept in shutdownHook so destroy can unregister it again.
            Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread(new Runnable () {
                public void run() {
                    if (beidPinger!=null)
                    {
                        beidPinger.ExitApi();
                    }
                }
            }));
        } catch (Exception e) {
            // If setup failed part way, a pinger that was already created is shut down before the
            // error is shown.
            if (beidPinger!=null)
            {
                beidPinger.ExitApi();
            }
            ErrorDisplayer.Write(e);
        }
        validate();
        repaint();
    }

    @Override
    public void destroy()
    {
        CleanEidDocsDirectory();
        if (beidPinger!=null)
        {
            beidPinger.ExitApi();
        }
        if (shutdownHook!=null)
        {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
    }

    @Override
    public void start()
    {
        if (pingerStopped)
        {
            pingerStopped = false;
            InitSmartCardScan();
        }
    }
        
    @Override
    public void stop()
    {
        CleanEidDocsDirectory();
        if (beidPinger!=null)
        {
            beidPinger.ExitApi();
            pingerStopped = true;
        }
    }
    
    /**
     * Creates every widget and places it at absolute bounds in jLayeredEID, all on DEFAULT_LAYER.
     * The GroupLayout only fixes the layered pane at 450 by 230 inside the content pane.
     */
    private void initComponents()
    {
        jLayeredEID = new JLayeredPane();
        btnSignPDF = new JButton();
        lblSupportUrl = new JLabel();
        lblInfo1 = new JLabel();
        lblInfo2 = new JLabel();
        lblInfo3 = new JLabel();
        lblPicture = new JLabel();
        lblActionDescription1 = new JLabel();
        lblActionDescription2 = new JLabel();
        pgProgress = new JProgressBar();
        lblVersion = new JLabel();
        lblAbout = new JLabel();
        lblCAbout = new JLabel();
        lblBackgroundPicture = new JLabel();
        btnOpenBelgiumEIDWebsite = new JButton();
        jLayeredEID.setBackground(new Color(255, 255, 255));
        jLayeredEID.setOpaque(true);
        btnSignPDF.setText("Signeer pdf");
        // Button clicks are forwarded to btnSignPDFActionPerformed, which runs on the event
        // dispatch thread.
        btnSignPDF.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSignPDFActionPerformed(evt);
            }
        });
        btnSignPDF.setBounds(40, 150, 270, 23);
        jLayeredEID.add(btnSignPDF, JLayeredPane.DEFAULT_LAYER);
        lblSupportUrl.setFont(new Font("Verdana", Font.BOLD, 10));
        lblSupportUrl.setForeground(new Color(51, 0, 51));
        lblSupportUrl.setVerticalAlignment(SwingConstants.TOP);
        lblSupportUrl.setCursor(new Cursor(Cursor.HAND_CURSOR));
        lblSupportUrl.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblSupportUrlMouseClicked(evt);
            }
        });
        // A height of zero keeps the support link hidden. Only the WinXP_InstallSP1_SecUpdate
        // state gives it a 290 by 20 size and a URL text.
        lblSupportUrl.setBounds(40, 140, 290, 0);
        jLayeredEID.add(lblSupportUrl, JLayeredPane.DEFAULT_LAYER);
        lblInfo1.setFont(new Font("Verdana", Font.BOLD, 10));
        lblInfo1.setForeground(new Color(51, 0, 51));
        lblInfo1.setHorizontalAlignment(SwingConstants.LEFT);
        lblInfo1.setHorizontalTextPosition(SwingConstants.LEFT);
        lblInfo1.setBounds(40, 100, 290, 20);
        jLayeredEID.add(lblInfo1, JLayeredPane.DEFAULT_LAYER);
        lblInfo2.setFont(new Font("Verdana", Font.BOLD, 10));
        lblInfo2.setForeground(new Color(51, 0, 51));
        lblInfo2.setHorizontalAlignment(SwingConstants.LEFT);
        lblInfo2.setHorizontalTextPosition(SwingConstants.LEFT);
        lblInfo2.setBounds(40, 120, 290, 20);
        jLayeredEID.add(lblInfo2, JLayeredPane.DEFAULT_LAYER);
        lblInfo3.setFont(new Font("Verdana", Font.BOLD, 10));
        lblInfo3.setForeground(new Color(51, 0, 51));
        lblInfo3.setHorizontalAlignment(SwingConstants.LEFT);
        lblInfo3.setHorizontalTextPosition(SwingConstants.LEFT);
        lblInfo3.setBounds(40, 140, 290, 20);
        jLayeredEID.add(lblInfo3, JLayeredPane.DEFAULT_LAYER);
        lblPicture.setText("...");
        lblPicture.setVerticalAlignment(SwingConstants.TOP);
        lblPicture.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        lblPicture.setOpaque(true);
        lblPicture.setPreferredSize(new Dimension(84, 120));
        lblPicture.setBounds(348, 43, 84, 120);
        jLayeredEID.add(lblPicture, JLayeredPane.DEFAULT_LAYER);
        lblActionDescription1.setForeground(new Color(51, 0, 51));
        lblActionDescription1.setText("...");
        lblActionDescription1.setVerticalAlignment(SwingConstants.TOP);
        lblActionDescription1.setFocusable(false);
        lblActionDescription1.setHorizontalTextPosition(SwingConstants.LEFT);
        lblActionDescription1.setBounds(50, 125, 290, 20);
        jLayeredEID.add(lblActionDescription1, JLayeredPane.DEFAULT_LAYER);
        lblActionDescription2.setForeground(new Color(51, 0, 51));
        lblActionDescription2.setText("...");
        lblActionDescription2.setVerticalAlignment(SwingConstants.TOP);
        lblActionDescription2.setFocusable(false);
        lblActionDescription2.setHorizontalTextPosition(SwingConstants.LEFT);
        lblActionDescription2.setBounds(50, 147, 290, 20);
        jLayeredEID.add(lblActionDescription2, JLayeredPane.DEFAULT_LAYER);
        pgProgress.setForeground(new Color(255, 153, 51));
        // These range values are temporary, because LoadEID sets minimum 0 and maximum 4 before it
        // steps the bar.
        pgProgress.setMaximum(3);
        pgProgress.setValue(1);
        pgProgress.setBorderPainted(false);
        pgProgress.setFocusable(false);
        pgProgress.setPreferredSize(new Dimension(141, 14));
        pgProgress.setBounds(40, 170, 266, 5);
        jLayeredEID.add(pgProgress, JLayeredPane.DEFAULT_LAYER);
        lblVersion.setFont(new Font("Tahoma", Font.PLAIN, 10));
        lblVersion.setForeground(new Color(225, 231, 237));
        lblVersion.setText("Version:");
        lblVersion.setBounds(250, 170, 170, 13);
        jLayeredEID.add(lblVersion, JLayeredPane.DEFAULT_LAYER);
        lblAbout.setForeground(new Color(139, 151, 166));
        // The text and position set here are replaced by SetCustomAbout or SetCustomAboutNoCustom
        // when LoadParameters runs.
        lblAbout.setText("Acme Signing 2012 - www.signkit.example");
        lblAbout.setVerticalAlignment(SwingConstants.TOP);
        lblAbout.setCursor(new Cursor(Cursor.HAND_CURSOR));
        lblAbout.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblAboutMouseClicked(evt);
            }
        });
        lblAbout.setBounds(70, 190, 290, 14);
        jLayeredEID.add(lblAbout, JLayeredPane.DEFAULT_LAYER);
        lblCAbout.setForeground(new Color(139, 151, 166));
        lblCAbout.setVerticalAlignment(SwingConstants.TOP);
        lblCAbout.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        lblCAbout.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblCAboutMouseClicked(evt);
            }
        });
        lblCAbout.setBounds(20, 180, 290, 20);
        jLayeredEID.add(lblCAbout, JLayeredPane.DEFAULT_LAYER);
        // The text is never replaced, but LoadBackgroundImage sets the icon and widens the bounds
        // to 450 by 230.
        lblBackgroundPicture.setText("lblBackgroundPicture");
        lblBackgroundPicture.setAlignmentY(0.0F);
        lblBackgroundPicture.setPreferredSize(new Dimension(450, 230));
        lblBackgroundPicture.setVerticalTextPosition(SwingConstants.TOP);
        lblBackgroundPicture.setBounds(0, 0, 110, 230);
        // Within one layer, components added later get a higher index and paint below earlier
        // ones. Adding the background near the end therefore keeps it behind the labels and the
        // sign button.
        jLayeredEID.add(lblBackgroundPicture, JLayeredPane.DEFAULT_LAYER);
        btnOpenBelgiumEIDWebsite.setText("Open Belgian EID WebSite");
        btnOpenBelgiumEIDWebsite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOpenBelgiumEIDWebsiteActionPerformed(evt);
            }
        });
        btnOpenBelgiumEIDWebsite.setBounds(40, 150, 270, 23);
        // Added after the background, so it starts hidden beneath it. SetBtnOpenBelgiumEIDWebsite
        // calls moveToFront whenever it shows the button.
        jLayeredEID.add(btnOpenBelgiumEIDWebsite, JLayeredPane.DEFAULT_LAYER);
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jLayeredEID, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 450, GroupLayout.PREFERRED_SIZE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jLayeredEID, GroupLayout.PREFERRED_SIZE, 230, GroupLayout.PREFERRED_SIZE));
    }

    /**
     * busy is set first so PingSmartCard ignores reader events while the dialog is open and the
     * files are being signed.
     */
    private void btnSignPDFActionPerformed(ActionEvent evt) {
        busy = true;
        SetUI(Enum_UIState.Display_Signing);
        SetActionDescriptionText(pleaseWaitInfo);

        FileFilter curFilter = new ExtensionFileFilter("PDF document", new String[]{"PDF"});
        // A fresh ExtensionFileFilter is created on every click. Removing the current filter
        // before setting the new one keeps repeated clicks from piling up PDF filters; on the
        // first click it also removes the chooser's accept-all filter.
        fileBrowser.removeChoosableFileFilter(fileBrowser.getFileFilter());
        fileBrowser.setFileFilter(curFilter);
        fileBrowser.setMultiSelectionEnabled(true);

        // The sign button's own text is used as the label of the dialog's approve button.
        int retVal = fileBrowser.showDialog(this, btnSignPDF.getText());

        if (retVal == JFileChooser.APPROVE_OPTION) {

            File[] files = fileBrowser.getSelectedFiles();
            // Each selected file is signed in turn. A failure is logged and reported for that file
            // only, and the loop continues with the next one.
            for (int i = 0; i < files.length; i++) {
                try {
                    // SignPDF writes the signed copy next to the source file and sets busy to true
                    // without clearing it; it is cleared once the loop is done.
                    SignPDF(files[i].getAbsolutePath(), files[i].getName());
                } catch (Exception err) {
                    ErrorLogging.LogError("PDF_EIDApplet - btnSignPDFActionPerformed", err.toString(), 2);
                    // Any exception from signing one file shows the documentToLargeForSigning
                    // text, whatever the cause.
                    SetActionDescriptionText(documentToLargeForSigning);
                }
            }

            busy = false;
            SetActionDescriptionVisible(false);
            // signReady becomes true once the user approved the dialog, even if some files failed.
            // SignReady() still also requires a card that has been read.
            signReady = true;
        } else {
            SetActionDescriptionVisible(false);
        }
        busy = false;
        // Whether approved or cancelled, the view returns to the state that shows the sign button.
        SetUI(Enum_UIState.Display_SignPDF);
    }

    private void lblAboutMouseClicked(MouseEvent evt) {
        // Opens the fixed about site in the default browser when java.awt.Desktop is supported.
        // Browser launch errors are ignored, so the click then does nothing.
        URI uri = null;
        try {
            uri = new URI("http://www.signkit.example");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(uri);
            } catch (IOException e) {
            }
        }
    }

    private void lblCAboutMouseClicked(MouseEvent evt) {
    }

    private void btnOpenBelgiumEIDWebsiteActionPerformed(ActionEvent evt) {
        // Same browser launch as the about link, with the fixed eID site as target. It is reached
        // from the button shown in the Install_EID state.
        URI uri = null;
        try {
            uri = new URI("http://eid.belgium.be");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(uri);
            } catch (IOException e) {
            }
        }
    }

    private void lblSupportUrlMouseClicked(MouseEvent evt) {
        // The URI comes from the label's text, which only the WinXP_InstallSP1_SecUpdate state
        // fills. Text that does not parse as a URI becomes a RuntimeException on the event thread.
        URI uri = null;
        try {
            uri = new URI(lblSupportUrl.getText());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(uri);
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Taken from CodeParams field 0. It is also handed to ErrorLogging, to
     * SystemSetup.RetrieveLicence and to every EIDAccessor created in LoadEID.
     */
    private String verificationURL = "";
    private boolean isHTTPS = false;
    private boolean firstSignatureOnNewPage = false;
    /**
     * Defaults to true and is switched off only when CodeParams field 1 is exactly "0".
     * requireCrlValidation below works the other way: it is switched on only by field 2 being
     * exactly "1".
     */
    private boolean requireCardValidation = true;
    private boolean requireCrlValidation = false;
    /**
     * Stays -1 unless CodeParams field 3 is a single digit from 0 to 6. Any other text leaves the
     * previous value.
     */
    private int expectedCardType = -1;
    private boolean loadEIDPersonalData = false;
    private boolean showSiteLink = true;
    /**
     * National number the card must match, checked through EIDAccessor.IsValidNationalNumber in
     * LoadEID.
     */
    private String expectThisNationNumber = "";
    private String customAbout = "";
    /**
     * Shown after jarVersion in the version label, for example "Version: 015-001" with the default
     * values.
     */
    private String dllVersion = "001";
    private String personDescription = "";
    /**
     * Default user texts. LoadParameters replaces most of them with a non-empty applet parameter
     * of the same name; macNotSupported has no such parameter.
     */
    private String installBelgianEID = "Installeer de Belgische eID";
    private String belgiumEIDNotInstalled = "De Belgische eID is niet geïnstalleerd.";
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
    private String downloadingPDF = "De te handtekenen pdf wordt gedownload.";
    private String pleaseWaitInfo = "Even geduld...";
    private String uploadingPDF = "De getekende pdf wordt geëncrypteerd doorgestuurd naar de server.";
    private String documentToLargeForSigning = "Dit pdf document is te groot om gesigneerd te worden. Deze fout wordt in een latere versie verholpen.";
    private String signDocumentText = "Gelieve volgend document te ondertekenen :";
    private String macNotSupported = "Mac is not supported at this moment...";
    /**
     * When not empty, it takes priority over the real file name in the Display_Signing message.
     */
    private String displayAsFileName = "";
    /**
     * 1 means server mode, where the files named in serverFileToSign are downloaded, signed and
     * uploaded as soon as a valid card is read. 0 means the user picks local files.
     */
    private int engineType = 0;
    private int pdfFinalizationType = 0;
    private String extraInfo = "";
    private String signLocation = "";
    private String signContact = "";
    private String saveAs = "";
    /**
     * A list of entries separated by "[:]". Each entry starts with a 36 character file ID followed
     * by the server path of the file.
     */
    private String serverFileToSign = "";
    private BEIDPinger beidPinger;
    /**
     * Set by stop so that start knows a new pinger has to be created.
     */
    private boolean pingerStopped = false;
    private Thread shutdownHook;
    /**
     * These status flags are read through the public getters HasError, GetError, SignReady,
     * SignSuccess and Busy.
     */
    private boolean signReady = false;
    private boolean busy = false;
    private boolean signSuccess = false;
    private String lastError = "";
    private boolean hasError = false;
    private boolean eidRead = false;
    private boolean loadParamsError = false;
    private boolean readingDenied = false;
    /**
     * Filled from curEIDAccessor after each file handled by SignDownloadedPDF, and exposed by the
     * ResultSet getters.
     */
    private String resultSet = "";
    private String resultSet1 = "";
    private String resultSet2 = "";
    private String resultSet3 = "";
    private String resultSet4 = "";
    private boolean isDebug = false;
    private String jarVersion = "015";
    /**
     * One chooser is kept for the applet's lifetime, so it remembers the last folder between
     * clicks.
     */
    final JFileChooser fileBrowser = new JFileChooser();
    
    private void InitModule()
    {
        CleanEidDocsDirectory();
        
        isDebug = false;

        // Passes the same debug flag to the shared SystemSetup class.
        SystemSetup.IsDebug = isDebug;

        if (isDebug)
        {
            try {
                String curParam = "+2a6KZnfDooCYgJnWBpPgCmUoNFRZTKp3t8Hq1EFmP7psbn0rn22O48KViy6soKSG+3auepB5/HJloKkSIFtnytmHSgGjpkAlKpBv5GuK3+UIy9YXuYTEo4y9jCthMDWKrtoXwsihS9g4dZnBJy5iNoS7J1ckYx42/+2+bskhG2frPVKI8+B4yEmKusLFcEC0yJZFIb8mPWB+2jvg9QOHaGbv5BrbGdWT21Y0RgM6XILgRJYOqyxSwfGPYjLG8CsvZxFBy9dF1d2fDUcAhASh2hpNbU+wmOpOBhnGDi4QN6KNBk19fBSYcD7RAWyHrTnfptul4TIjXwbkYsfGW0wQGyv2DTkO+PrIiJOpximfKUZ+iuQiNEfC6P1y4kmldG65PvlZa2l87+1a5us1zbXY8Uy10Sbsd3AkTsye4bafe3canENvmySFNKxlHzBnfIf7HlkpdwSR7TJeBUmFODgdAPpPEM/C+h+oiP0xedC+MFDyQlLy7fTH89OlgvoxVuffh0AdsFnJ/2qOtlXNeUv0ePLj1QmJaNjH192Th3CFnvyfFHifunNoc1bDY1LinAF40NlyvbPc4OluMqrL+JHSrtD4MQxBRXZaRcR4+6EZQkaO+QeGfsOYG1D8KTEMA988tiXZU5w6n5HmNmev99yB+QF7stb+7rNoPg6xDOD+y1Ne525bS2wRgLr0hqMz0vhu+EGOZXdkAJIOZUEHAt2WDgdUtadCXZENdf0Gv7KbXHFyX3CSGaERWIjAEoRvq5yfrE6hrtQaQ2Jh+TukFSFt8Vh6to1cyVsNbYMOk1uSegApDjqfIjoQjHiFhrgST2tyzjsVWxFMWGeMf6KPeIyeKfDA9MetbSzu81MVWjKAAHFwXFRDGjofQlWfb2sY7f/S/LAUxBmqLX6FBp4j/ewUGXLfGA9RsUjokFqF9gd/U9h0Ikdv8eAEuAgQOm1VHnVGHtTgnHKbED8wM4Vb5tfPJqMi6Yj2HFng4XllPixt0Q/ec24sQZ56wu4NFYXdpuDs57Ht2+oznNF5EkNIATpWbF0RQL3rg/zXgo5V6uxBDMnwhrEc+LZQrPo5wFfNDVKATQnblRbT51A11J9eGRhRAez3fKNnmQVEPSqSd16CXUz/c3c8A0qL1qDitPgS9csLG/w4zhKkRJ7VbGeEBjJLQ==";
                String[] codeParams = SystemSetup.RetrieveCodeParams(curParam);
                if (codeParams.length==17) {
                    verificationURL = codeParams[0];
                    ErrorLogging.verificationURL = verificationURL;

                    if (codeParams[1].contentEquals("0")) {
                        requireCardValidation = false;
                    }

                    if (codeParams[2].contentEquals("1")) {
                        requireCrlValidation = true;
                    }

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
                    if (curParam.length() > 0) {
                        expectThisNationNumber = curParam;
                    }

                    curParam = codeParams[5];
                    if (curParam.length() > 0) {
                        engineType = 1;
                        serverFileToSign = curParam;
                    } else {
                        engineType = 0;
                    }

                    curParam = codeParams[6];
                    if (curParam.length() > 0 && curParam.contentEquals("1")) {
                        loadEIDPersonalData = true;
                    } else {
                        loadEIDPersonalData = false;
                    }

                    curParam = codeParams[7];
                    if (curParam.length() > 0) {
                        saveAs = curParam;
                    }

                    curParam = codeParams[8];
                    if (curParam.length() > 0) {
                        extraInfo = curParam;
                    }

                    curParam = codeParams[9];
                    if (curParam.length() > 0) {
                        signLocation = curParam;
                    }

                    curParam = codeParams[10];
                    if (curParam.length() > 0) {
                        signContact= curParam;
                    }

                    curParam = codeParams[11];
                    if (curParam.length() > 0 && curParam.contentEquals("1")) {
                        pdfFinalizationType = 1;
                    } else {
                        pdfFinalizationType = 0;
                    }

                    curParam = codeParams[12];
                    if (curParam.length() > 0 && curParam.contentEquals("1"))
                    {
                        isHTTPS = true;
                    }
                    else
                    {
                        isHTTPS = false;
                    }
                    
                    ErrorLogging.isHTTPS = isHTTPS;
                    
                    curParam = codeParams[13];
                    if (curParam.length() > 0 && curParam.contentEquals("1"))
                    {
                        firstSignatureOnNewPage = true;
                    }
                    else
                    {
                        firstSignatureOnNewPage = false;
                    }

                    SystemSetup.browserInfo = codeParams[14];
                    SystemSetup.userAgentInfo = codeParams[15];
                    
                    try
                    {
                        curParam = codeParams[16];
                        if (curParam.length() > 0 && curParam.contentEquals("0"))
                        {
                            showSiteLink = false;
                        }
                        else
                        {
                            showSiteLink = true;
                        }
                    }
                    catch (Exception ex)
                    {
                        showSiteLink = true;
                    }

                    ErrorLogging.LogError("PDF_EIDApplet - InitModule", "LoadParameters = ok", 1);
                } else {
                    loadParamsError = true;
                }
            } catch (Exception ex) {
                ErrorLogging.LogError("PDF_EIDApplet - InitModule", ex.toString(), 2);
            }
            
            verificationURL = "localhost:1111/";

            pdfFinalizationType = 0;
        }
        

        // Must run before LoadParameters, because LoadParameters writes to lblAbout, lblCAbout and
        // lblVersion through SetCustomAbout.
        initComponents();

        try {
            // LoadParameters rethrows its errors, so any failure while reading parameters ends up
            // here and sets loadParamsError.
            LoadParameters();

            ErrorLogging.LogError("PDF_EIDApplet - InitModule", "LoadParameters = ok", 1);
        } catch (Exception err) {
            loadParamsError = true;
            ErrorLogging.LogError("PDF_EIDApplet - InitModule", err.toString(), 2);
        }

        // Uses the verificationURL and engineType that LoadParameters has just set, so it has to
        // stay after that call.
        SystemSetup.RetrieveLicence(verificationURL, engineType);

        LoadBackgroundImage();

        // loadParamsError is also set inside LoadParameters when CodeParams does not yield exactly
        // 17 fields.
        if (loadParamsError)
        {
            SetUI(Enum_UIState.ParamError);
        }
        else
        {
            InitSmartCardScan();
        }
    }
    
    private void CleanEidDocsDirectory()
    {
        try
        {
            File tempFolder = new File(System.getProperty("java.io.tmpdir"), "eid-docs");
            if (tempFolder.exists())
            {
                deleteFolder(tempFolder);
            }
        }
        catch (Exception ex)
        {
            
        }
    }
    
    /**
     * Deletes depth first, because File.delete does not remove a directory that still has entries.
     * The results of delete are not checked, so a file that cannot be removed leaves its folders
     * in place.
     */
    private void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; in that case
        // only the path itself is deleted.
        if(files!=null) { 
            for(File f: files) {
                if(f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        folder.delete();
    }
    
    private void SetCustomAbout(String cAbout)
    {
        Date datum = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy");
        lblAbout.setLocation(30, 200);
        lblAbout.setText("Acme Signing " + dateFormat.format(datum) + " - signkit.example");
        // The site link is only shown when CodeParams field 16 is not "0".
        lblAbout.setVisible(showSiteLink);
        lblCAbout.setLocation(218,200);
        lblCAbout.setText(" - " + cAbout);
        lblVersion.setText("Version: " + jarVersion + "-" + dllVersion);
    
        RepaintWindow();
    }
    
    private void SetCustomAboutNoCustom()
    {
        Date datum = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy");
        lblAbout.setLocation(30, 200);
        lblAbout.setText("Acme Signing " + dateFormat.format(datum) + " - signkit.example");
        lblAbout.setVisible(showSiteLink);
        lblCAbout.setLocation(218,200);
        lblVersion.setText("Version: " + jarVersion + "-" + dllVersion);
    
        RepaintWindow();
    }
    
    // Wraps the text over up to three labels, breaking at spaces
    private void SetInfoText(String infoString, int letterHeigth) {
        // Line limit in characters. Each line breaks at the last space whose following index is
        // below 45; the space itself is dropped. For example, a 60 character string with spaces at
        // 10, 30 and 50 gives best indexes 11 and then 31, stops at 51, and puts characters 0 to
        // 29 in lblInfo1 and the rest from 31 in lblInfo2.
        int maxCount = 45;
        
        // The caller chooses the font size: 10 for warnings, 12 for a national number mismatch and
        // 14 for the welcome and init texts.
        lblInfo1.setFont(new Font("Verdana", Font.BOLD, letterHeigth));
        lblInfo2.setFont(new Font("Verdana", Font.BOLD, letterHeigth));
        lblInfo3.setFont(new Font("Verdana", Font.BOLD, letterHeigth));
        
        if (infoString.length() > maxCount) {
            int curIndex = -1;
            int bestIndex = 0;
            boolean endSearch = false;
            while (!endSearch) {
                // indexOf treats a start of -1 as 0 and returns -1 when no space is left, which
                // makes curIndex 0 and ends the loop.
                curIndex = infoString.indexOf(" ", curIndex) + 1;
                if (curIndex > 0 && (curIndex < maxCount) && curIndex != bestIndex) {
                    bestIndex = curIndex;
                } else {
                    endSearch = true;
                }
            }

            lblInfo1.setText(infoString.substring(0, bestIndex - 1));

            // The rest starts just after the chosen space, so the next line never begins with it.
            infoString = infoString.substring(bestIndex);

            if (infoString.length() <= maxCount) {
                lblInfo2.setText(infoString);
                lblInfo3.setText("");
            } else {
                endSearch = false;
                // A start of 0 searches the same way as the -1 used in the first pass.
                curIndex = 0;
                bestIndex = 0;
                while (!endSearch) {
                    curIndex = infoString.indexOf(" ", curIndex) + 1;
                    if (curIndex > 0 && (curIndex < maxCount) && curIndex != bestIndex) {
                        bestIndex = curIndex;
                    } else {
                        endSearch = true;
                    }
                }

                lblInfo2.setText(infoString.substring(0, bestIndex - 1));
                // Whatever is left after the second break goes to the third label without further
                // wrapping.
                lblInfo3.setText(infoString.substring(bestIndex));
            }
        } else {
            lblInfo1.setText(infoString);
            lblInfo2.setText("");
            lblInfo3.setText("");
        }
        
        // Makes all three labels visible, including any that were just set to an empty string.
        SetInfoVisible(true);
    }

    private void SetInfoVisible(boolean visible) {
        lblInfo1.setVisible(visible);
        lblInfo2.setVisible(visible);
        lblInfo3.setVisible(visible);
        
        RepaintWindow();
    }

    /**
     * Same break rule as SetInfoText, but with a 50 character limit and only two lines. The second
     * label takes the whole remainder, so texts longer than about 100 characters are cut only by
     * the label width.
     */
    private void SetActionDescriptionText(String infoString) {
        int maxCount = 50;
               
        if (infoString.length() > maxCount) {
            int curIndex = -1;
            int bestIndex = 0;
            boolean endSearch = false;
            while (!endSearch) {
                curIndex = infoString.indexOf(" ", curIndex) + 1;
                if (curIndex > 0 && (curIndex < maxCount) && curIndex != bestIndex) {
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
        
        // Showing the labels here means callers that only set the text don't need a separate
        // visibility call.
        SetActionDescriptionVisible(true);
    }

    private void SetActionDescriptionVisible(boolean visible) {
        lblActionDescription1.setVisible(visible);
        lblActionDescription2.setVisible(visible);
        
        RepaintWindow();
    }
    
    private void SetBtnOpenBelgiumEIDWebsite(boolean visible) {
        // The bounds and text are set again on every call, so the button always shows the
        // configurable installBelgianEID text.
        btnOpenBelgiumEIDWebsite.setBounds(40, 150, 270, 23);
        btnOpenBelgiumEIDWebsite.setText(installBelgianEID);
        btnOpenBelgiumEIDWebsite.setVisible(visible);
        if (visible)
        {
            // The button was added behind the background picture, so it has to be brought forward
            // to be visible and clickable.
            jLayeredEID.moveToFront(btnOpenBelgiumEIDWebsite);
        }
        else
        {
            jLayeredEID.moveToBack(btnOpenBelgiumEIDWebsite);
        }
        RepaintWindow();
    }
    
    private void RepaintWindow() {
        // paintImmediately draws at once instead of queueing a repaint. This lets progress and
        // messages appear while LoadEID or the signing loop are still running on the calling
        // thread.
        jLayeredEID.paintImmediately(jLayeredEID.getVisibleRect());
    }
    
    private boolean InitSmartCardScan() {
        // Resets the status flags through the Init state, then initialises SystemSetup before the
        // pinger is created.
        SetUI(Enum_UIState.Init);

        try
        {
            SystemSetup.Initialize();
            
            // Passes this applet and the name of its public PingSmartCard method to BEIDPinger.
            beidPinger = new BEIDPinger(this, "PingSmartCard");
            return true;
        } catch (Exception ex)
        {
            ErrorLogging.LogError("PDF_EIDApplet - InitSmartCardScan (2)", ex.toString(), 2);
            ErrorDisplayer.Write(ex);
            // Failures are logged and shown to the user. Both callers continue without checking
            // the returned value.
            return false;
        }
    }
    
    private String GetParam(String paramName) {
        // A missing parameter and any exception both come back as an empty string, so callers only
        // have to test length() > 0.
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
    
    private void LoadParameters() throws Exception {
        // Nothing is read in debug mode. Otherwise CodeParams is decoded first, then each message
        // text is overridden by its own applet parameter when that parameter is not empty.
        String curParam = "";

        try {
            if (!isDebug) {
                curParam = GetParam("CodeParams");
                // The decoded CodeParams must have exactly 17 fields, read by position. Any other
                // count sets loadParamsError and leaves every configuration field at its default.
                String[] codeParams = SystemSetup.RetrieveCodeParams(curParam);
                if (codeParams.length==17) {
                    verificationURL = codeParams[0];
                    ErrorLogging.verificationURL = verificationURL;

                    // Only the exact string "0" turns validation off, while "" or "1" keep the
                    // default.
                    if (codeParams[1].contentEquals("0"))
                    {
                        requireCardValidation = false;
                    }
                    
                    if (codeParams[2].contentEquals("1"))
                    {
                        requireCrlValidation = true;
                    }
                    
                    curParam = codeParams[3];
                    // An empty field 3 keeps expectedCardType at its default of -1, and so does a
                    // value outside 0 to 6.
                    if (curParam.length() > 0)
                    {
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
                    if (curParam.length()>0)
                    {
                        expectThisNationNumber = curParam;
                    }

                    // A non-empty field 5 switches to server mode and keeps the file list for
                    // SignDownloadedPDF.
                    curParam = codeParams[5];
                    if (curParam.length()>0)
                    {
                        engineType = 1;
                        serverFileToSign = curParam;
                    }
                    else
                    {
                        engineType = 0;
                    }

                    curParam = codeParams[6];
                    if (curParam.length() > 0 && curParam.contentEquals("1"))
                    {
                        loadEIDPersonalData = true;
                    }
                    else
                    {
                        loadEIDPersonalData = false;
                    }
                    
                    // Field 7 becomes the suffix of signed file names, for example "report.pdf"
                    // with saveAs "final" becomes "report_final.pdf". When it is empty the suffix
                    // is "_Signed".
                    curParam = codeParams[7];
                    if (curParam.length() > 0)
                    {
                        saveAs = curParam;
                    }
                    
                    // Fields 8 to 10 are passed unchanged to EIDAccessor.SignPDFDocument in
                    // SignPDF.
                    curParam = codeParams[8];
                    if (curParam.length() > 0)
                    {
                        extraInfo = curParam;
                    }
                    
                    curParam = codeParams[9];
                    if (curParam.length() > 0)
                    {
                        signLocation = curParam;
                    }
                    
                    curParam = codeParams[10];
                    if (curParam.length() > 0)
                    {
                        signContact= curParam;
                    }
                    
                    // Fields 11, 12 and 13 act as flags that are true only for the exact string
                    // "1".
                    curParam = codeParams[11];
                    if (curParam.length() > 0 && curParam.contentEquals("1"))
                    {
                        pdfFinalizationType = 1;
                    }
                    else
                    {
                        pdfFinalizationType = 0;
                    }

                    curParam = codeParams[12];
                    if (curParam.length() > 0 && curParam.contentEquals("1"))
                    {
                        isHTTPS = true;
                    }
                    else
                    {
                        isHTTPS = false;
                    }
                    
                    // ErrorLogging gets the same HTTPS setting.
                    ErrorLogging.isHTTPS = isHTTPS;
                    
                    curParam = codeParams[13];
                    if (curParam.length() > 0 && curParam.contentEquals("1"))
                    {
                        firstSignatureOnNewPage = true;
                    }
                    else
                    {
                        firstSignatureOnNewPage = false;
                    }

                    // Fields 14 and 15 are stored on SystemSetup without being checked.
                    SystemSetup.browserInfo = codeParams[14];
                    SystemSetup.userAgentInfo = codeParams[15];
                    
                    try
                    {
                        // Field 16 hides the site link only when it is exactly "0"; an empty value
                        // shows it.
                        curParam = codeParams[16];
                        if (curParam.length() > 0 && curParam.contentEquals("0"))
                        {
                            showSiteLink = false;
                        }
                        else
                        {
                            showSiteLink = true;
                        }
                    }
                    catch (Exception ex)
                    {
                        showSiteLink = true;
                    }
                } else {
                    loadParamsError = true;
                }

                // Each message text below is replaced only when its applet parameter is present
                // and not empty, so a blank parameter keeps the default text.
                curParam = GetParam("NoSmartCardReader");
                if (curParam.length() > 0) {
                    noSmartCardReader = curParam;
                }

                curParam = GetParam("CardReaderInactive");
                if (curParam.length() > 0) {
                    cardReaderInactive = curParam;
                }

                curParam = GetParam("CardReaderInUse");
                if (curParam.length() > 0) {
                    cardReaderInUse = curParam;
                }

                curParam = GetParam("CardReaderActive");
                if (curParam.length() > 0) {
                    cardReaderActive = curParam;
                }

                curParam = GetParam("NoCardFound");
                if (curParam.length() > 0) {
                    noCardFound = curParam;
                }

                curParam = GetParam("InvalidCard");
                if (curParam.length() > 0) {
                    invalidCard = curParam;
                }
                
                curParam = GetParam("InvalidType");
                if (curParam.length() > 0) {
                    invalidType = curParam;
                }

                curParam = GetParam("CardFound");
                if (curParam.length() > 0) {
                    cardFound = curParam;
                }

                curParam = GetParam("CardNotFromRequestedUser");
                if (curParam.length() > 0) {
                    cardNotFromRequestedUser = curParam;
                }

                curParam = GetParam("ReadingCardInfo");
                if (curParam.length() > 0) {
                    readingCardInfo = curParam;
                }

                curParam = GetParam("CardReadingNotAllowed");
                if (curParam.length() > 0) {
                    cardReadingNotAllowed = curParam;
                }

                curParam = GetParam("WelcomeText");
                if (curParam.length() > 0) {
                    welcomeText = curParam;
                }

                // Only affects the version label, which SetCustomAbout or SetCustomAboutNoCustom
                // builds just below, so this has to be read before customAbout.
                curParam = GetParam("dllVersion");
                if (curParam.length() > 0) {
                    dllVersion = curParam;
                }

                curParam = GetParam("DownloadingPDF");
                if (curParam.length() > 0) {
                    downloadingPDF = curParam;
                }

                // Exactly one of the two about setters runs, and both also refresh the version
                // text.
                curParam = GetParam("customAbout");
                if (curParam.length() > 0) {
                    customAbout = curParam;
                    SetCustomAbout(customAbout);
                }
                else
                {
                    SetCustomAboutNoCustom();
                }
                
                curParam = GetParam("PersonDescription");
                if (curParam.length() > 0) {
                    personDescription = curParam;
                }

                curParam = GetParam("PleaseWaitInfo");
                if (curParam.length() > 0) {
                    pleaseWaitInfo = curParam;
                }

                curParam = GetParam("UploadingPDF");
                if (curParam.length() > 0) {
                    uploadingPDF = curParam;
                }

                curParam = GetParam("DocumentToLargeForSigning");
                if (curParam.length() > 0) {
                    documentToLargeForSigning = curParam;
                }

                curParam = GetParam("SignDocumentText");
                if (curParam.length() > 0) {
                    signDocumentText = curParam;
                }
                
                curParam = GetParam("BelgiumEIDNotInstalled");
                if (curParam.length() > 0) {
                    belgiumEIDNotInstalled = curParam;
                }

                curParam = GetParam("DisplayAsFileName");
                if (curParam.length() > 0) {
                    displayAsFileName = curParam;
                }

                curParam = GetParam("InstallBelgianEID");
                if (curParam.length() > 0) {
                    installBelgianEID = curParam;
                }

            }
        } catch (Exception err) {
            // Rethrown so that InitModule marks the parameters as failed.
            throw err;
        }
    }
    
    /**
     * The last state passed to SetUI.
     */
    Enum_UIState curUIState = Enum_UIState.Init;

    private void SetUI(Enum_UIState uiState) {
        // Used for every state except the one signing call that passes a file name.
        SetUI(uiState, "");
    }

    private void SetUI(Enum_UIState uiState, String fileName) {
        // Every state starts with the progress bar, the sign button and the website button hidden,
        // then each branch shows only what it needs. Each helper call repaints immediately.
        pgProgress.setVisible(false);
        SetPDFSignButtonUI(false);
        SetBtnOpenBelgiumEIDWebsite(false);
        curUIState = uiState;
        // Both the ParamError and Init states clear the signing and error flags, so the getters
        // report nothing until a new card is read.
        if (uiState==Enum_UIState.ParamError)
        {
            signReady = false;
            busy = false;
            lastError = "";
            hasError = false;
            eidRead = false;
            SetInfoVisible(false);
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
            SetActionDescriptionVisible(false);
            SetInfoText("Load params error: Check initialisation!", 10);
        }
        else if (uiState == Enum_UIState.Init) {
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
        } 
        else if (uiState == Enum_UIState.MacNotSupported) {
            SetInfoVisible(false);
            SetActionDescriptionVisible(false);
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
            SetActionDescriptionText(macNotSupported);
        } 
        else if (uiState == Enum_UIState.No_Card) {
            SetActionDescriptionVisible(false);
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
        } else if (uiState == Enum_UIState.Load_Card) {
            pgProgress.setVisible(true);
            lblPicture.setVisible(false);
            eidRead = false;
        } else if (uiState == Enum_UIState.Display_Card) {
            pgProgress.setVisible(false);
            // The photo label is only shown when personal data is loaded, because only then does
            // LoadEID fill it.
            lblPicture.setVisible(loadEIDPersonalData);
        } else if (uiState == Enum_UIState.Display_CardNotFromRequestedUser) {
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
        } else if (uiState == Enum_UIState.Card_Not_Allowed) {
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
            SetActionDescriptionVisible(false);
        } else if (uiState == Enum_UIState.Display_SignPDF) {
            pgProgress.setVisible(false);
            lblPicture.setVisible(loadEIDPersonalData);
            SetPDFSignButtonUI(true);
        } else if (uiState == Enum_UIState.Downloading_PDF) {
            pgProgress.setVisible(false);
            lblPicture.setVisible(loadEIDPersonalData);
            SetActionDescriptionText(downloadingPDF);
        } else if (uiState == Enum_UIState.Display_Signing) {
            pgProgress.setVisible(false);
            lblPicture.setVisible(loadEIDPersonalData);
            // The configured display name wins over the real file name. For example,
            // signDocumentText plus " contract.pdf" is shown when only fileName is "contract.pdf";
            // with neither set, pleaseWaitInfo is shown.
            if (displayAsFileName!=null && displayAsFileName.length()>0)
            {
                SetActionDescriptionText(signDocumentText.trim() + " " + displayAsFileName.trim());
            }
            else if (fileName!=null && fileName.length() > 0) {
                SetActionDescriptionText(signDocumentText.trim() + " " + fileName);
            }
            else {
                SetActionDescriptionText(pleaseWaitInfo);
            }
        } else if (uiState == Enum_UIState.Uploading_PDF) {
            pgProgress.setVisible(false);
            lblPicture.setVisible(loadEIDPersonalData);
            SetActionDescriptionText(uploadingPDF);
        } else if (uiState == Enum_UIState.Goodbye) {
            pgProgress.setVisible(false);
            lblPicture.setVisible(loadEIDPersonalData);
        } else if (uiState == Enum_UIState.Install_EID) {
            SetInfoText(belgiumEIDNotInstalled, 10);
            SetBtnOpenBelgiumEIDWebsite(true);
            SetActionDescriptionVisible(false);
        } else if (uiState == Enum_UIState.OsNotSupported) {
            SetInfoText("This operating system is not supported.", 10);
            SetActionDescriptionVisible(false);
        } else if (uiState == Enum_UIState.Reading_Card_Not_Allowed) {
            SetActionDescriptionVisible(false);
            SetInfoText(cardReadingNotAllowed, 10);
        } else if (uiState == Enum_UIState.Unable_To_Connect_To_OCSP) {
            SetActionDescriptionVisible(false);
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
            SetInfoText("Cannot connect to the OCSP server! If you are behind a proxy, ask the administrator to allow the OCSP protocol!", 10);
        } else if (uiState == Enum_UIState.WinXP_InstallSP1_SecUpdate) {
            SetActionDescriptionVisible(false);
            pgProgress.setVisible(false);
            lblPicture.setVisible(false);
            SetInfoText("Signing not possible. More info:", 10);
            // This state is the only one that gives the support link a text and a visible size.
            lblSupportUrl.setText("http://signkit.example/nl/page/windows-xp.html");
            lblSupportUrl.setSize(290, 20);
        }
        
        // Applied after every state, so no branch can show the about link against the showSiteLink
        // setting.
        lblAbout.setVisible(showSiteLink);
    }
    
    private void LoadBackgroundImage() {
        // Makes the applet and the background 450 by 230 and picks one of two bundled images based
        // on SystemSetup.IsRegistered().
        this.setBounds(0, 0, 450, 230);
        lblBackgroundPicture.setBounds(0, 0, 450, 230);
        GenericImage curPicture = null;
        if (SystemSetup.IsRegistered()) {
            curPicture = new GenericImage("MyResources/bg.gif");
        } else {
            curPicture = new GenericImage("MyResources/bgDev.gif");
        }
        lblBackgroundPicture.setIcon(curPicture.getImage());
    }

    private void SetPDFSignButtonUI(boolean visible) {
        btnSignPDF.setVisible(visible);

        RepaintWindow();
    }
    
    /**
     * Called with each reader state. While busy is true every event is dropped, so a card that
     * stays in the reader is not read again during signing.
     */
    public void PingSmartCard(Enum_PingInfo pingInfo, CardTerminal reader) throws Exception {
        if (busy) {
            return;
        }

        // Messages and card handling only happen once SystemSetup.EIDIsInstalled() is true. Until
        // then each ping calls SystemSetup.Initialize again.
        if (SystemSetup.EIDIsInstalled()) {
            SetInfoText(TranslatePingInfo(pingInfo), 10);
            // eID, kids and foreigner cards are read. In server mode the files are signed straight
            // away; otherwise the sign button is shown.
            if (pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_EID || pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_KIDS || pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_FOREIGNER) 
            {
                // LoadEID returns true only for an allowed card whose national number passes the
                // check, so rejected cards leave the message set by LoadEID on screen.
                if (LoadEID(reader)) {
                    if (engineType == 1) {
                        SignDownloadedPDF();
                    } else {
                        SetUI(Enum_UIState.Display_SignPDF);
                    }
                }
            } else if (pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_SIS || pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_UNKNOWN) {
                SetUI(Enum_UIState.Card_Not_Allowed);
            } else {
                SetUI(Enum_UIState.No_Card);
            }
        } else {
            SystemSetup.Initialize();
        }
    }
    
    private String TranslatePingInfo(Enum_PingInfo pingInfo) {
        // Maps reader and card states to the configurable texts. Several reader states share
        // noSmartCardReader or cardReaderInactive, and in debug mode any state not listed shows
        // its enum name.
        if (pingInfo == Enum_PingInfo.SCARD_STATE_IGNORE || 
            pingInfo == Enum_PingInfo.SCARD_STATE_UNKNOWN || 
            pingInfo == Enum_PingInfo.SCARD_STATE_NOCARDREADERSFOUND) {
            return noSmartCardReader;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_UNAWARE || 
                   pingInfo == Enum_PingInfo.SCARD_STATE_UNAVAILABLE) {
            return noSmartCardReader;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_EMPTY) {
            return noCardFound;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_EID ||
                   pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_FOREIGNER || 
                   pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_KIDS) {
            return cardFound;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_SIS || 
                   pingInfo == Enum_PingInfo.SCARD_STATE_PRESENT_UNKNOWN) {
            return invalidCard;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_EXCLUSIVE) {
            return cardReaderInactive;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_INUSE) {
            return cardReaderInUse;
        } else if (pingInfo == Enum_PingInfo.SCARD_STATE_MUTE) {
            return cardReaderInactive;
        } else {
            if (isDebug) {
                return pingInfo.toString();
            } else {
                return cardReaderInactive;
            }
        }
    }
    
    public boolean HasError() {
        return hasError;
    }
    
    public String GetError() {
        return lastError;
    }
    
    public boolean SignReady() {
        // True only when a signing run has finished and the current card was read and accepted.
        return signReady && EIDRead();
    }
    
    public boolean SignSuccess() {
        return signSuccess;
    } 
    
    public boolean Busy() {
        return busy;
    }
    
    public boolean EIDRead() {
        return eidRead;
    }
    
    public boolean EIDIsInstalled() {
        return SystemSetup.EIDIsInstalled();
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
     * Created by LoadEID for each card that is read, then used for signing, downloading, uploading
     * and the result strings.
     */
    private EIDAccessor curEIDAccessor = null;

    private boolean LoadEID(CardTerminal reader) {
        // hasLoaded is false only when an exception occurred. curEidRead becomes true only when
        // the card is allowed and the national number check passes, and both must hold for the
        // result to be true.
        boolean hasLoaded = true;
        boolean curEidRead = false;

        SetUI(Enum_UIState.Load_Card);
        try {
            pgProgress.setMinimum(0);
            // Four steps: start reading, card data read, photo processed, owner name shown.
            pgProgress.setMaximum(4);
            pgProgress.setValue(0);

            SetActionDescriptionText(readingCardInfo);
            SetActionDescriptionVisible(true);
            pgProgress.setValue(1);
            RepaintWindow();
            
            // The card is opened by the reader's name and disconnected right after the EIDAccessor
            // has been constructed with all the validation settings.
            BeID card = new BeID(reader.getName(), false);
            curEIDAccessor = new EIDAccessor(card, loadEIDPersonalData, engineType, true, verificationURL, expectedCardType, requireCardValidation, requireCrlValidation);
            card.disconnect();
            
            // A card that is not allowed shows invalidCard if EIDAccessor reports it as revoked,
            // otherwise invalidType. eidRead stays false, as cleared by the Load_Card state.
            if (!curEIDAccessor.IsAllowedCard()) {
                if (curEIDAccessor.IsRevoked()) {
                    SetInfoText(invalidCard, 10);
                    SetUI(Enum_UIState.Card_Not_Allowed);
                } else {
                    SetInfoText(invalidType, 10);
                    SetUI(Enum_UIState.Card_Not_Allowed);
                }
            } else {
                if (loadEIDPersonalData) {
                    ImageIcon curIcon = curEIDAccessor.GetEIDPicture();
                    GenericImage curPicture = new GenericImage(curIcon);
                    // Scaled to the photo label's 84 by 120 size.
                    curPicture.Resize(84.0, 120.0);
                    lblPicture.setIcon(curPicture.getImage());
                }
                pgProgress.setValue(2);
                RepaintWindow();

                pgProgress.setValue(3);
                RepaintWindow();  

                SetActionDescriptionVisible(false);
                // Greets the owner using the name from the card, for example "Welkom" followed by
                // the owner name, in a 14 point font.
                SetInfoText(welcomeText + " " + curEIDAccessor.GetOwnerName(), 14);
                pgProgress.setValue(4);
                RepaintWindow();
                
                if (curEIDAccessor.IsValidNationalNumber(expectThisNationNumber)) 
                {
                    SetUI(Enum_UIState.Display_Card);
                    curEidRead = true;
                } 
                else 
                {
                    // A card that passes the type check but fails the national number check is
                    // shown as not belonging to the requested user.
                    SetUI(Enum_UIState.Display_CardNotFromRequestedUser);
                    if (isDebug)
                    {
                        SetInfoText(cardNotFromRequestedUser + " : " + expectThisNationNumber, 12);
                    } else {
                        SetInfoText(cardNotFromRequestedUser, 12);
                    }
                    curEidRead = false;
                }
                
                // Only updated inside the allowed card branch.
                eidRead = curEidRead;
            }
        } catch (Exception err) {
            ErrorLogging.LogError("PDF_EIDApplet - LoadEID", err.toString(), 2);

            ErrorDisplayer.Write("----------------------------------------------------------------------------------- ERROR");
            ErrorDisplayer.Write(err);

            try {
                hasLoaded = false;
                // On any exception the view falls back to No_Card and the method returns false.
                SetUI(Enum_UIState.No_Card);
            } catch (Exception ex) {
                ErrorDisplayer.Write(ex);
            }
        }

        return hasLoaded && curEidRead;
    }

    public void SignDownloadedPDF() {
        // Signs every file named in serverFileToSign, one after another, with busy held true for
        // the whole run.
        busy = true;

        // The regex matches the literal separator "[:]", so the entries "A[:]B" give two files.
        String[] files = serverFileToSign.split("\\[:]");
        String signedFileIDs = "";
        String fileID = "";
        String tempFileName = "";
        String tempSignedFileName = "";
        String curServerFileToSign = "";
        String fileName = "";
        for (int i = 0; i < files.length; i++) {
            if (i > 0) {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {

                }
            }

            // Each entry must be at least 36 characters long: the first 36 are the file ID, and
            // the remainder is the server path. These substrings are taken outside the try block.
            fileID = files[i].substring(0, 36);
            curServerFileToSign = files[i].substring(36);

            SetUI(Enum_UIState.Downloading_PDF);
            
            tempFileName = "";
            tempSignedFileName = "";
            fileName = "";
            try {
                fileName = GetFileName(curServerFileToSign);
                // The ID is passed with its hyphens removed. The returned local path stays empty
                // if the download throws.
                tempFileName = curEIDAccessor.DownloadServerPDF(isHTTPS, curServerFileToSign, fileID.replaceAll("-", ""));

                // SignPDF returns an empty string when signing fails, which skips the upload.
                tempSignedFileName = SignPDF(tempFileName, fileName);
                if (!tempSignedFileName.isEmpty()) {
                    SetUI(Enum_UIState.Uploading_PDF);

                    if (signSuccess) {
                        curEIDAccessor.UploadToServer(isHTTPS, tempSignedFileName, fileName);
                        if (signedFileIDs.length() > 0) {
                            signedFileIDs += "[:]";
                        }

                        // The list handed to GetData1 holds the generated signed file names,
                        // joined by "[:]".
                        signedFileIDs += fileName;
                    }

                    SetActionDescriptionVisible(false);
                }
            } catch (Exception err) {
                ErrorLogging.LogError("PDF_EIDApplet - SignDownloadedPDF", err.toString(), 2);

                if (isDebug) {
                    SetActionDescriptionText(err.getMessage());
                } else {
                    // An empty temporary name means the download itself failed; otherwise the
                    // failure happened during signing or upload.
                    if (tempFileName.isEmpty()) {
                        SetActionDescriptionText("Could not download file : " + fileName + " - " + curServerFileToSign + "!");
                    } else {
                        SetActionDescriptionText(documentToLargeForSigning);
                    }
                }
            }
            
            try
            {
                // Both temporary copies are removed after each file whatever the outcome, and
                // delete errors are ignored.
                if (!tempFileName.isEmpty())
                {
                    File f = new File(tempFileName); 
                    f.delete();
                }
            }
            catch (Exception err)
            {
                
            }
            
            try
            {
                if (!tempSignedFileName.isEmpty())
                {
                    File f = new File(tempSignedFileName); 
                    f.delete();
                }                
            }
            catch (Exception err)
            {
                
            }
            
            // The result strings are refreshed after every file, so the getters show progress
            // while later files are still being handled.
            resultSet = curEIDAccessor.GetData();
            resultSet1 = curEIDAccessor.GetData1(signedFileIDs);
            resultSet2 = curEIDAccessor.GetData2();
            resultSet3 = curEIDAccessor.GetData3();
            resultSet4 = curEIDAccessor.GetData4();
        }

        busy = false;
        // signReady is set even when some files failed. signSuccess only reflects the last file
        // signed.
        signReady = true;
    }
    
    private String GetFileName(String curServerFileToSign) {
        // Keeps the part after the last backslash, drops the last four characters as the extension
        // and adds the suffix. For example "C:\in\offer.pdf" becomes "offer_Signed.pdf", or
        // "offer_v2.pdf" when saveAs is "v2". The name must be at least four characters long.
        String fileName;
        
        // Only backslashes count as separators, and one at index 0 is ignored, so other paths are
        // kept whole before the suffix is added.
        if (curServerFileToSign.lastIndexOf("\\")>0) {
            fileName = curServerFileToSign.substring(curServerFileToSign.lastIndexOf("\\") + 1);
        } else {
            fileName = curServerFileToSign;
        }
        
        if (saveAs.length() > 0) {
            fileName = fileName.substring(0, fileName.length() - 4) + "_" + saveAs + ".pdf";
        } else {
            fileName = fileName.substring(0, fileName.length() - 4) + "_Signed.pdf";
        }
        
        return fileName;
    }
    
    public String SignPDF(String documentLocation) throws Exception {
        // A public single-file entry point. Unlike the two-argument form, it clears busy and shows
        // the sign button again afterwards.
        String signedDocumentLocation = this.SignPDF(documentLocation, "");
        busy = false;
        SetUI(Enum_UIState.Display_SignPDF);
        return signedDocumentLocation;
    }

    public String SignPDF(String documentLocation, String fileName) throws Exception {
        // signSuccess is reset first, so a failure or exception leaves it false.
        signSuccess = false;
        String signedDocumentLocation = "";

        SetUI(Enum_UIState.Display_Signing, fileName);
        
        // The output is placed next to the input, with the last four characters replaced by the
        // suffix. For example "/tmp/a.pdf" becomes "/tmp/a_Signed.pdf".
        if (saveAs.length()>0) {
            signedDocumentLocation = documentLocation.substring(0, documentLocation.length() - 4) + "_" + saveAs + ".pdf";
        } else {
            signedDocumentLocation = documentLocation.substring(0, documentLocation.length() - 4) + "_Signed.pdf";
        }
        
        try {
            // busy is set here but not cleared; callers reset it when their whole run is done.
            busy = true;
            signSuccess = curEIDAccessor.SignPDFDocument(documentLocation, 
                    signedDocumentLocation, 
                    pdfFinalizationType, 
                    extraInfo,
                    personDescription,
                    signLocation,
                    signContact,
                    firstSignatureOnNewPage);
            
            if (signSuccess)
            {
                ErrorLogging.LogError("PDF_EIDApplet - SignPDF", "PDF signed without error.", 1);
            }

        } catch (Exception ex) {
            // Signing errors are not rethrown. They set hasError and lastError for the getters,
            // and the method returns an empty string.
            ErrorLogging.LogError("PDF_EIDApplet - SignPDF", ex.toString(), 2);
            ErrorDisplayer.Write(ex);
            hasError = true;
            lastError = ex.toString();
        }

        // The signed path is returned only on success, and callers test for the empty string.
        if (signSuccess) {
            return signedDocumentLocation;
        }
        
        return "";
    }
}
