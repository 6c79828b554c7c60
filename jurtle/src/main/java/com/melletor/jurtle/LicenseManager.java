/*
 * Decides whether this copy is licensed, reads and writes the licence properties file, shows the
 * modal licence and evaluation dialogs, and counts running copies over UDP multicast. The
 * constructor loads the stored licence and starts the listener thread before deciding anything. A
 * valid licence is announced to the group. Otherwise the trial time is computed and the evaluation
 * dialog opens, and the process ends if that dialog closes with no valid licence and no trial time
 * left. Each message is one code byte (1 startup, 2 shutdown, 3 acknowledgement) followed by the
 * licence string bytes.
 */
package com.melletor.jurtle;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.text.DateFormat;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public final class LicenseManager implements ActionListener {
    /**
     * The listener reads exactly this many bytes after the code byte and compares them, as a
     * string, with licenseString.
     */
    private static int messageLength = 24;
    /**
     * Static, so it is shared by every instance. It holds the name, organization and licenseStr
     * keys that are saved and loaded.
     */
    private static Properties properties = new Properties();
    /**
     * The default group address can be overridden with the multicastGroup system property.
     */
    private static String multicastGroup = System.getProperty("multicastGroup", "232.4.3.2");
    // used both for sending messages and for listening to them
    private static int multicastPort = 3727;

    private JButton exitButton;
    private JDialog dialog;
    private JButton licenseButton;
    private JButton feedbackButton;
    private String licenseString;
    private LicenseKey license;
    private JTextField licenseField;
    private JButton modifyButton;
    private String userName;
    private JTextField nameField;
    private JButton okButton;
    private String organization;
    private JTextField organizationField;
    private MulticastSocket socket;
    /**
     * Distinct host addresses of copies seen with the same licence string. The listener thread
     * writes it, and showLicenseInfo reads its size for the in-use count.
     */
    private Vector activeHosts = new Vector();
    private JButton purchaseButton;
    /**
     * Set only by the constructor when there is no valid licence. Otherwise it stays 0, and
     * showEvaluationDialog reads it for its wording and exit check.
     */
    private long trialRemaining;

    public LicenseManager() {
        // Loading first sets licenseString, which broadcastMessage encodes and the listener
        // compares against.
        loadLicense();
        startListening();

        if (hasValidLicense()) {
            // Peers holding the same string answer this startup with code 3, which adds them to
            // activeHosts.
            broadcastMessage((byte) 1);
        } else {
            trialRemaining = trialTimeRemaining();

            // The dialog is modal, so the constructor returns only after it closes, or never if
            // the process exits.
            showEvaluationDialog();
        }
    }

    /**
     * A trial period is up to one week.
     *
     * @return The milliseconds left in the trial period; zero or less once it is over.
     */
    public final long trialTimeRemaining() {
        Preferences userPreferences = Preferences.getUserPreferences();
        // The stored start time is read. When none is stored, the default is now, which yields a
        // full week.
        long trialStart = userPreferences.getLong("id_1.8.1", System.currentTimeMillis());
        // A week is 7 × 86400000 = 604800000 ms. A trial started two days ago leaves 5 × 86400000
        // = 432000000 ms.
        return 86400000L * 7 - (System.currentTimeMillis() - trialStart);
    }

    public final void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();
        // Dispatch is by identity. Each dialog build creates new buttons, so only the buttons of
        // the most recent dialog match.
        if (source == licenseButton) {
            registerLicense();
        } else if (source == exitButton || source == okButton) {
            dialog.setVisible(false);
            dialog.dispose();
        } else if (source == feedbackButton) {
            String feedback = "mailto:feedback@vendor.example?subject=Feedback/Suggestion ( Jurtle version 1.8.1 )";
            // Spaces are encoded as %20 before the mailto text is handed to the browser.
            feedback = JurtleUtils.replaceAll(" ", "%20", feedback);
            BrowserControl.openUrl(feedback);
        } else if (source == modifyButton) {
            dialog.setVisible(false);
            dialog.dispose();
            // The info dialog is replaced by the evaluation form. Since the licence is valid, that
            // form shows only the entry fields with Save and Cancel.
            showEvaluationDialog();
        } else if (source == purchaseButton) {
            String linkAddress = "https://www.plimus.com/jsp/buynow.jsp?contractId=CONTRACT_ID";
            BrowserControl.openUrl(linkAddress);
        }
    }

    private void registerLicense() {
        LicenseKey candidateKey = new LicenseKey(licenseField.getText());

        // Validity is checked first, so a key that is both invalid and expired is reported as
        // invalid.
        if (!candidateKey.valid || candidateKey.expired) {
            if (!candidateKey.valid) {
                OptionDialogs.showMessageDialog(Jurtle.instance,
                        "Invalid license string.",
                        "Jurtle", JOptionPane.ERROR_MESSAGE);
            } else if (candidateKey.expired) {
                OptionDialogs.showMessageDialog(Jurtle.instance,
                        "That license string has expired.",
                        "Jurtle", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            // Before the licence is replaced, a shutdown under the old string makes peers drop
            // this host from their count for that licence.
            if (licenseString != null) {
                broadcastMessage((byte) 2);
            }

            license = candidateKey;
            userName = nameField.getText();
            organization = organizationField.getText();
            licenseString = licenseField.getText();

            // Startup is announced under the new string so peers with the same licence begin
            // counting this host.
            broadcastMessage((byte) 1);

            properties.setProperty("name", userName);
            properties.setProperty("organization", organization);
            properties.setProperty("licenseStr", licenseString);
            
            try {
                String licenseFilePath = JurtleUtils.appDir;
                // On macOS the shared folder is created first. If the chosen folder is not
                // writable, the per-user preferences directory is used instead.
                if (JurtleUtils.isMacOSX) {
                    licenseFilePath = "/Library/Application Support/Vendor/Jurtle";
                    (new File(licenseFilePath)).mkdirs();
                }
                if (!(new File(licenseFilePath).canWrite())) {
                    licenseFilePath = JurtleUtils.getPreferencesDirectory();
                }
                
                licenseFilePath += (File.separator + "LicenseInfo");
                // An IOException is only printed. The new licence still applies for this session
                // but is not loaded on the next start.
                properties.store(new FileOutputStream(licenseFilePath), "Jurtle License Information");
            } catch (IOException ioException) {
                System.out.println("Jurtle: " + ioException);
            }

            // Both dialogs use the same dialog field, so the form is disposed before
            // showLicenseInfo reassigns it.
            dialog.setVisible(false);
            dialog.dispose();

            showLicenseInfo();
        }
    }

    public final boolean hasValidLicense() {
        // True only when a key is loaded, valid and not expired.
        return ! (license == null || !license.valid || license.expired);
    }

    public final void announceShutdown() {
        // Nothing is sent without a licence string, because broadcastMessage builds the message
        // from it.
        if (licenseString != null) {
            broadcastMessage((byte) 2);
        }
    }

    private void broadcastMessage(byte messageCode) {
        try {
            // A new socket is opened on the listener's port for each message and closed after a
            // single send.
            MulticastSocket multicastSocket = new MulticastSocket(multicastPort);
            InetAddress multicastAddress = InetAddress.getByName(multicastGroup);

            byte[] codeAndLicense = licenseString.getBytes();
            // The message is the code byte followed by the string's bytes. For example, code 1
            // with "ABC" gives the four bytes 1, 'A', 'B', 'C'.
            byte[] message = new byte[codeAndLicense.length + 1];
            message[0] = messageCode;
            System.arraycopy(codeAndLicense, 0, message, 1, codeAndLicense.length);
            multicastSocket.send(new DatagramPacket(message, message.length, multicastAddress, multicastPort));
            multicastSocket.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    private void loadLicense() {
        try {
            String licenseFilePath = JurtleUtils.appDir;
            // The location rules match registerLicense, except that the fallback is used when the
            // file is missing or unreadable rather than when the folder is not writable.
            if (JurtleUtils.isMacOSX) {
                    licenseFilePath = "/Library/Application Support/Vendor/Jurtle";
            }

            licenseFilePath += (File.separator + "LicenseInfo");
            if (! ((new File(licenseFilePath)).exists() && (new File(licenseFilePath)).canRead()) ) {
                licenseFilePath = JurtleUtils.getPreferencesDirectory() + File.separator + "LicenseInfo";
            }

            // A missing or unreadable file lands in the empty catch. On first construction the
            // fields then stay null, so hasValidLicense is false and the trial path runs.
            properties.load(new FileInputStream(licenseFilePath));
            userName = properties.getProperty("name", null);
            organization = properties.getProperty("organization", null);
            licenseString = properties.getProperty("licenseStr", null);
            if (licenseString != null) {
                license = new LicenseKey(licenseString);
            } else {
                license = null;
            }
        } catch (IOException ioException) {
        }
    }

    private void showLicenseInfo() {
        // The dialog is modal with no owner frame, so the setVisible(true) call at the end blocks
        // until it closes.
        dialog = new JDialog((java.awt.Frame)null, true);
        dialog.setResizable(false);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Container contentPane = dialog.getContentPane();
        JLabel label1 = new JLabel("This copy of Jurtle is licensed to:");
        JLabel label2 = new JLabel(userName);
        JLabel label3 = new JLabel(organization);
        // revision is shown as the number of licensed users, the same limit the listener checks.
        // The in-use count is taken once, when the dialog opens.
        JLabel label4 = new JLabel("Number of users:  " + license.revision +
                "   (" + activeHosts.size() + " in use)");
        JLabel label5;

        if (license.hasExpiry) {
            DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            label5 = new JLabel("Expires:  " + mediumDateFormat.format(license.expiryDate));
        } else {
            label5 = new JLabel(" ");
        }

        Font originalFont = label1.getFont();
        Font secondaryFont = originalFont.deriveFont(11.0f);

        label2.setFont(secondaryFont);
        label3.setFont(secondaryFont);
        label4.setFont(secondaryFont);
        label5.setFont(secondaryFont);

        contentPane.add(label1);
        contentPane.add(label2);
        contentPane.add(label3);
        contentPane.add(label4);

        // The expiry row is added to the window only for licences that have an expiry date.
        if (license.hasExpiry) {
            contentPane.add(label5);
        }

        modifyButton = new JButton("Modify");
        modifyButton.addActionListener(this);
        contentPane.add(modifyButton);
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        contentPane.add(okButton);


        GridBagHelper gridBagHelper = new GridBagHelper();
        gridBagHelper.addComponent(label1,    0, 0, 2, 1, 0.0, 0.0, 'H', 'W', 10, 10, 10, 10);
        gridBagHelper.addComponent(label2,    0, 1, 2, 1, 0.0, 0.0, 'H', 'W',  0, 30,  0, 10);
        gridBagHelper.addComponent(label3,    0, 2, 2, 1, 0.0, 0.0, 'H', 'W',  0, 30,  0, 10);
        gridBagHelper.addComponent(label4,    0, 3, 2, 1, 0.0, 0.0, 'H', 'W', 15, 10,  0, 10);
        gridBagHelper.addComponent(label5,    0, 4, 2, 1, 0.0, 0.0, 'H', 'W',  5, 10,  0, 10);

        gridBagHelper.addComponent(modifyButton, 0, 6, 1, 1, 1.0, 0.0, 'X', 'E', 10, 10, 10, 10);
        gridBagHelper.addComponent(okButton,     1, 6, 1, 1, 0.0, 0.0, 'X', 'E', 10,  0, 10, 10);

        contentPane.setLayout(gridBagHelper);
        dialog.pack();

        // The dialog field is read through getDialog when the key is pressed, so whichever dialog
        // is current gets disposed.
        AbstractAction escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                getDialog(LicenseManager.this).dispose();
            }
        };
        dialog.getRootPane().getActionMap().put("close", escapeAction);

        // The menu shortcut mask is Command on macOS and Control elsewhere. Escape, shortcut+W and
        // shortcut+period all map to "close".
        int modifiers = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        InputMap inputMap = dialog.getRootPane().
                getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, modifiers),
                "close");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "close");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, modifiers),
                "close");
        JurtleUtils.centerWindow(dialog, null);
        dialog.toFront();
        dialog.setVisible(true);
    }

    public final void showLicenseDialog() {
        if (license == null || !license.valid || license.expired) {
            showEvaluationDialog();
        } else {
            showLicenseInfo();
        }
    }

    private void showEvaluationDialog() {
        // Computed before building the dialog, because it decides which rows appear and how the
        // buttons are labelled.
        boolean hasLicense = license != null && license.valid && !license.expired;

        dialog = new JDialog((java.awt.Frame) null, true);
        dialog.setTitle("Jurtle License Information");
        dialog.setResizable(false);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Container contentPane = dialog.getContentPane();
        JLabel remainingTimeLabel = null;
        JLabel label2 = null;
        JLabel legend = null;

        if (!hasLicense) {
            String expirationString;

            if (trialRemaining > 0) {
                // Whole days are rounded up. For example, 3.5 days left gives 1 + 3 = 4, and any
                // remainder under a day shows 1.
                long remainingDays = 1 + trialRemaining / 86400000L;
                expirationString = "You have " + remainingDays + " days remaining in your evaluation period.  ";
            } else {
                // With no trial time left, the message depends on whether there is no key, an
                // invalid key or an expired key.
                if (license == null) {
                    expirationString = "Your evaluation period has expired.  ";
                } else if (!license.valid) {
                    expirationString = "This license information is invalid.  ";
                } else {
                    expirationString = "This license has expired";
                }
            }

            remainingTimeLabel = new JLabel(expirationString);
            label2 = new JLabel("");
            legend = new JLabel("To license your copy, please enter the license information requested below.");

            purchaseButton = new JButton("Purchase license");
            purchaseButton.addActionListener(this);

            contentPane.add(remainingTimeLabel);
            contentPane.add(label2);
            contentPane.add(legend);
            contentPane.add(purchaseButton);

            remainingTimeLabel.setFont(remainingTimeLabel.getFont().deriveFont(Font.BOLD));
        }

        JLabel label3 = new JLabel("Name:");
        contentPane.add(label3);
        nameField = new JTextField(30);
        contentPane.add(nameField);
        JLabel label4 = new JLabel("Organization:");
        contentPane.add(label4);
        organizationField = new JTextField(30);
        contentPane.add(organizationField);
        JLabel label5 = new JLabel("License string:");
        contentPane.add(label5);
        licenseField = new JTextField(30);
        contentPane.add(licenseField);

        feedbackButton = new JButton("Send Feedback/Suggestion");
        feedbackButton.addActionListener(this);
        contentPane.add(feedbackButton);

        licenseButton = new JButton(hasLicense ? "Save" : "License");
        licenseButton.addActionListener(this);
        contentPane.add(licenseButton);

        // A licensed user gets Cancel. An unlicensed user gets "Not Yet" while trial time remains,
        // and "Quit" otherwise, since closing then exits.
        exitButton = new JButton(hasLicense ? "Cancel" : (trialRemaining > 0) ? "Not Yet" : "Quit");
        exitButton.addActionListener(this);
        contentPane.add(exitButton);

        // The name and organization are prefilled when a licence string was stored. The licence
        // field is always left blank.
        if (licenseString != null) {
            nameField.setText(userName);
            organizationField.setText(organization);
        }

        GridBagHelper gridBagHelper = new GridBagHelper();

        if (!hasLicense) {
            // Rows 0 to 2 exist only for unlicensed users, so the licensed form starts at row 4.
            gridBagHelper.addComponent(remainingTimeLabel,   0, 0, 1, 1, 0.0, 0.0, 'H', 'W', 10, 10,  0, 10);
            gridBagHelper.addComponent(purchaseButton,       1, 0, 2, 1, 0.0, 0.0, 'X', 'E', 10, 10,  0, 10);
            gridBagHelper.addComponent(label2,               0, 1, 3, 1, 0.0, 0.0, 'H', 'W', 10, 10,  0, 10);
            gridBagHelper.addComponent(legend,               0, 2, 3, 1, 0.0, 0.0, 'H', 'W',  0, 10, 10, 10);
        }

        gridBagHelper.addComponent(label3,            0, 4, 3, 1, 0.0, 0.0, 'H', 'W', 10, 10,  0, 10);
        gridBagHelper.addComponent(nameField,         0, 5, 3, 1, 0.0, 0.0, 'H', 'W',  0, 10, 10, 10);

        gridBagHelper.addComponent(label4,            0, 6, 3, 1, 0.0, 0.0, 'H', 'W', 10, 10,  0, 10);
        gridBagHelper.addComponent(organizationField, 0, 7, 3, 1, 0.0, 0.0, 'H', 'W',  0, 10, 10, 10);

        gridBagHelper.addComponent(label5,            0, 8, 3, 1, 0.0, 0.0, 'H', 'W', 10, 10,  0, 10);
        gridBagHelper.addComponent(licenseField,      0, 9, 3, 1, 0.0, 0.0, 'H', 'W',  0, 10, 10, 10);

        gridBagHelper.addComponent(feedbackButton, 0, 10, 1, 1, 1.0, 0.0, 'X', 'W', 10, 10, 10, 20);
        gridBagHelper.addComponent(exitButton,     1, 10, 1, 1, 0.0, 0.0, 'X', 'E', 10, 10, 10, 10);
        gridBagHelper.addComponent(licenseButton,  2, 10, 1, 1, 0.0, 0.0, 'X', 'E', 10, 0,  10, 10);

        contentPane.setLayout(gridBagHelper);

        new FocusOnOpenListener(licenseButton, dialog);
        // Pressing Enter triggers the License/Save button.
        dialog.getRootPane().setDefaultButton(licenseButton);
        dialog.pack();

        AbstractAction escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                getDialog(LicenseManager.this).dispose();
            }
        };
        dialog.getRootPane().getActionMap().put("close", escapeAction);
        int modifiers = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        InputMap inputMap = dialog.getRootPane().
                getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, modifiers),
                "close");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "close");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, modifiers),
                "close");
        JurtleUtils.centerWindow(dialog, null);
        // Blocks until the modal dialog closes.
        dialog.setVisible(true);

        // Recomputed because registerLicense may have stored a valid licence while the dialog was
        // open.
        hasLicense = license != null && license.valid && !license.expired;
        if (!hasLicense && trialRemaining <= 0) {
            // No licence and no trial time left means the whole process ends when the dialog
            // closes.
            System.exit(0);
        }
    }

    private void startListening() {
        try {
            // A failure to open or join is only printed, and the listener thread is started either
            // way.
            socket = new MulticastSocket(multicastPort);
            InetAddress address = InetAddress.getByName(multicastGroup);
            socket.joinGroup(address);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        Thread ipListener = new Thread() {
            public void run() {
                try {
                    // The buffer holds one code byte plus messageLength licence bytes, 25 in all.
                    byte[] buffer = new byte[getMessageLength() + 1];  // 0 for command
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                    while( true ) {
                        getSocket(LicenseManager.this).receive(packet);
                        // The comparison uses the current licenseString each time, so a newly
                        // registered licence applies to later packets. While the string is null,
                        // equals fails and every packet is ignored.
                        String receivedLicense = new String(buffer, 1, getMessageLength());
                        if (receivedLicense.equals(getLicenseString(LicenseManager.this))) {
                            InetAddress packetAddress = packet.getAddress();
                            // Hosts are identified by address only, so two copies on one machine
                            // count as one.
                            String host = packetAddress.getHostAddress().intern();
                            int port = packet.getPort();

                            switch(buffer[0]) {
                                case 2: // shutdown
                                    getActiveHosts(LicenseManager.this).remove(host);

                                    break;
                                case 1: // startup, answered with an acknowledgement
                                    // The reply reuses the received bytes with the code set to 3,
                                    // so the acknowledgement carries the same licence string back
                                    // to the sender's address and port.
                                    buffer[0] = 3;
                                    packet = new DatagramPacket(buffer, buffer.length, packetAddress, port);
                                    getSocket(LicenseManager.this).send(packet);

                                    // Only a new host is counted. With revision 2, a third
                                    // distinct host makes the size 3, which exceeds 2 and shows
                                    // the warning.
                                    if (!getActiveHosts(LicenseManager.this).contains(host)) {
                                        getActiveHosts(LicenseManager.this).add(host);

                                        if (getActiveHosts(LicenseManager.this).size() > getLicense(LicenseManager.this).revision) {
                                            OptionDialogs.showMessageDialog(Jurtle.instance,
                                                    "You are running more copies of Jurtle than you are licensed for.", "Licensing Violation", JOptionPane.ERROR_MESSAGE);
                                        }
                                    }

                                    break;
                                case 3: // acknowledgement
                                    // An acknowledgement is counted the same way but not answered,
                                    // so a startup and its reply do not bounce back and forth.
                                    if (!getActiveHosts(LicenseManager.this).contains(host)) {
                                        getActiveHosts(LicenseManager.this).add(host);

                                        if (getActiveHosts(LicenseManager.this).size() > getLicense(LicenseManager.this).revision) {
                                            OptionDialogs.showMessageDialog(Jurtle.instance,
                                                    "You are running more copies of Jurtle than you are licensed for.", "Licensing Violation", JOptionPane.ERROR_MESSAGE);
                                        }
                                    }

                                    break;

                                default:
                                    System.out.println("Jurtle LicenseMgr recieved unrecognized message: " + buffer[0]);
                            }
                        }
                    }
                } catch(IOException ioExc) {
                    ioExc.printStackTrace();
                }
            }
        };

        ipListener.start();
    }

    /**
     * These static accessors let the anonymous inner classes read the private fields of a given
     * manager.
     */
    static final JDialog getDialog(LicenseManager manager) {
        return manager.dialog;
    }

    static final int getMessageLength() {
        return messageLength;
    }

    static final MulticastSocket getSocket(LicenseManager manager) {
        return manager.socket;
    }

    static final String getLicenseString(LicenseManager manager) {
        return manager.licenseString;
    }

    static final Vector getActiveHosts(LicenseManager manager) {
        return manager.activeHosts;
    }

    static final LicenseKey getLicense(LicenseManager manager) {
        return manager.license;
    }
}// end com.melletor.jurtle.LicenseManager class
