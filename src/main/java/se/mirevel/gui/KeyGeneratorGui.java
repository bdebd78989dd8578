package se.mirevel.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Keypair generator. Generates RSA keypairs and saves them in PKCS12 format.
 */
public class KeyGeneratorGui {
  private static final String ASYMMETRIC_ALG = "RSA";
  private static final int KEY_SIZE = 2048;
  private static final int CERTIFICATE_VALIDITY_TIME_YEARS = 99;
  private static int FRAME_WIDTH = 610;
  private static int FRAME_HEIGHT = 180;
  
  private JFrame frame = new JFrame("Examplepay Keypair generator");
  private JPanel panel = new JPanel();
  private JTextField merchantCodeField;
  private JLabel merchantCodeLabel;
  private JPasswordField passwordField;
  private JLabel passwordLabel;
  private JTextField destinationField;
  private JLabel destinationLabel;
  private JFileChooser fileChooser;
  private JButton generateButton;
  private JButton pathButton;

  public KeyGeneratorGui() {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int width = (int)screenSize.getWidth();
    int height = (int)screenSize.getHeight();
    
    frame.setSize(FRAME_WIDTH, FRAME_HEIGHT);
    frame.setContentPane(panel);
    // Centers the frame on screen. For example, a 1920x1080 screen puts its corner at (960-305,
    // 540-90) = (655, 450).
    frame.setLocation(width / 2 - FRAME_WIDTH / 2, height / 2 - FRAME_HEIGHT / 2);
    try {
      InputStream stream = getClass().getResourceAsStream("/se/mirevel/icons/verifone.png");
      if (stream != null) {
        ImageIcon img = new ImageIcon(ImageIO.read(stream));
        frame.setIconImage(img.getImage());
        stream.close();
      }
    } catch (IOException e) {
      // Ignore, no icon is ok.
    }
    
    // Each label/field row sits 40 px below the previous one. The generate button below uses a fixed
    // y instead.
    int yShift = 0; 

    pathButton = new JButton(UIManager.getIcon("FileView.directoryIcon"));
    destinationLabel = new JLabel("Key Destination");
    destinationField = new JTextField();
    destinationLabel.setBounds(10, 10 + yShift, 550, 20);
    destinationField.setBounds(10, 30 + yShift, 550, 20);
    pathButton.setBounds(565, 30 + yShift, 25, 20);
    
    yShift += 40;
    
    merchantCodeLabel = new JLabel("Merchant Agreement Code");
    merchantCodeField = new JTextField();
    merchantCodeLabel.setBounds(10, 10 + yShift, 200, 20);
    merchantCodeField.setBounds(10, 30 + yShift, 200, 20);
    
    yShift += 40;
    
    passwordLabel = new JLabel("New Password");
    passwordField = new JPasswordField();
    passwordLabel.setBounds(10, 10 + yShift, 200, 20);
    passwordField.setBounds(10, 30 + yShift, 200, 20);
    
    generateButton = new JButton("Generate Keys");
    generateButton.setBounds(435, 100 , 150, 30);
    
    fileChooser = new JFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    
    // The null layout is what makes the setBounds calls above take effect.
    panel.setLayout(null);    
    panel.add(destinationField);
    panel.add(destinationLabel);
    panel.add(pathButton);
    panel.add(merchantCodeLabel);
    panel.add(merchantCodeField);
    panel.add(passwordLabel);
    panel.add(passwordField);
    panel.add(generateButton);
  
    pathButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        fileChooser.showOpenDialog(panel);
      }
    });
    
    fileChooser.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The chooser fires on both approve and cancel; only approve updates the destination.
        if (JFileChooser.APPROVE_SELECTION.equalsIgnoreCase(e.getActionCommand())) {
          File file = fileChooser.getSelectedFile();
          if (file != null) {
            destinationField.setText(file.getAbsolutePath());
          }
        }
      }
    });
    
    generateButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        generateKeys();
      }
    });
    
    frame.setResizable(false);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);
  }

  /**
   * Starts the key generation process from GUI input.
   */
  private void generateKeys() {
    String errorMessage = validateInput();
    if (errorMessage == null) {
      String message = generateKeyPair(
          merchantCodeField.getText(), new String(passwordField.getPassword()), destinationField.getText());
      if (message != null) {
        JOptionPane.showMessageDialog(null, message);
      }
    } else {
      JOptionPane.showMessageDialog(null, errorMessage);
    }
  }
  
  /**
   * Validates user input. Returns null if input is valid and otherwise an error message describing the error.
   * @return error message of inavlid input, otherwise null.
   */
  private String validateInput() {
    if (passwordField.getPassword() == null) {
      return "Password can't be null!";
    }
    if (merchantCodeField.getText() == null) {
      return "Merchant Code can't be null!";
    }    
    if (destinationField.getText() == null) {
      return "Key destination can't be null!";
    }
    
    String password = new String(passwordField.getPassword());
    String merchantCode = merchantCodeField.getText();
    String destination = destinationField.getText();
    
    // Trimming is used only for this emptiness test. The untrimmed values are passed on, so
    // surrounding spaces end up in the password, the file names and the CN.
    if (password.trim().isEmpty()) {
      return "Password can't be empty!";
    }
    if (merchantCode.trim().isEmpty()) {
      return "Merchant code can't be empty!";
    }
    if (destination.trim().isEmpty()) {
      return "Key destination can't be empty!";
    }
    
    File file = new File(destination);
    // This is false both for paths that do not exist and for regular files.
    if (!file.isDirectory()) {
      return "The given destination is not an existing directory!";
    }
    
    return null;
  }
  
  /**
   * Generates a new key pair and stores the keys.
   * @param merchantAgreementCode the merchants agreement code (used as certificate Common Name).
   * @param password the password used to protect the private keys.
   * @param path the path to save the keys at.
   * @return message with informational or error messages.
   */
  private String generateKeyPair(String merchantAgreementCode, String password, String path) {
    String message = null;
    try {
      message = saveKeyPair(path, merchantAgreementCode, password);
    } catch (Exception e) {
      message = "An unexpected error occurred during the key pair generation!";
    }
    return message;
  }
  
  /**
   * Generates and saves key pair to specified directory with the specified file name prefix.
   * Uses the prefix submitted as the common name for the certificate.
   * @param keyPairPath the directory to store the generated key pair in.
   * @param commonName the common name prefix to give files and certificate.
   * @param password password used to protect the private key.
   * @return message with informational or error messages.
   * @throws Exception any expected/unexpected errors.
   */
  public final String saveKeyPair(String keyPairPath, String commonName, String password)
      throws Exception {
    // A null provider lets the JCA pick the first registered provider that offers RSA.
    KeyPair keys = generateKeyPair(null, KEY_SIZE);
    X509Certificate certificate = createCertificate(keys, commonName);
    
    // The merchant code is used as given in all three file names, and as the keystore alias. For
    // example, path "/keys" and code "M1" give "/keys/M1.p12", "/keys/M1-public.pem" and
    // "/keys/M1-private.pem".
    String keystoreFile = keyPairPath + "/" + commonName + ".p12";
    String publicKeyFile = keyPairPath + "/" + commonName + "-public.pem";
    String privateKeyFile = keyPairPath + "/" + commonName + "-private.pem";
    // The same password protects the keystore file, the private key entry inside it and the
    // private key PEM file.
    char[] keystorePassword = password.toCharArray();
    
    File ksFile = new File(keystoreFile);    
    KeyStore ks = KeyStore.getInstance("pkcs12");
    // This check runs before anything is written, so an existing .p12 is never overwritten. Only
    // the keystore name is checked; existing -public.pem and -private.pem files of the same name
    // are replaced by FileWriter.
    if (ksFile.exists()) {
      return "Keystore: " + keystoreFile + " already exists! Delete files or choose different directory.";
    }
    // Loading from a null stream initializes an empty keystore. A KeyStore must be loaded before
    // setEntry or store will accept it.
    ks.load(null, keystorePassword);
    
    KeyStore.PrivateKeyEntry privateKeyEntry =
        new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[] {certificate});
    ks.setEntry(commonName, 
      privateKeyEntry,
      new KeyStore.PasswordProtection(keystorePassword));
    
    FileOutputStream keyStoreOutputStream = new FileOutputStream(ksFile);
    ks.store(keyStoreOutputStream, keystorePassword);
    keyStoreOutputStream.close();
    
    // The keystore is already on disk here. If a PEM write fails, the .p12 remains, so a retry in
    // the same directory stops at the existence check.
    PEMWriter pemWriter = null;
    try {
      pemWriter = new PEMWriter(new FileWriter(publicKeyFile));
      pemWriter.writeObject(keys.getPublic());
    } catch (IOException e) {
      return "Failed to write public key.";
    } finally {
      if (pemWriter != null) {
        pemWriter.close();
      }
    }
    // pemWriter is reused; the finally block closes whichever writer this block opened.
    try {
      pemWriter = new PEMWriter(new FileWriter(privateKeyFile));
      pemWriter.writeObject(keys.getPrivate(),
          new JcePEMEncryptorBuilder("AES-256-CBC").build(keystorePassword));
    } catch (IOException e) {
      return "Failed to write private key.";
    } finally {
      if (pemWriter != null) {
        pemWriter.close();
      }
    }
    return "The key pairs were generated successfully!";
  }

/**
 * Generates a key pair using either the default provider or a provider given via the securityProvider parameter.
 * If no BouncyCastle provider is registered, dynamically adds one to avoid this.
 * @param securityProvider Security provider to generate keys with, or the default if null.
 * @param asymmetricKeySize Size of the key to generate.
 * @return Generated keypair.
 * @throws NoSuchAlgorithmException thrown if public key provider isn't registered.
 * @throws NoSuchProviderException thrown if specified security provider doesn't exist.
 */
  private KeyPair generateKeyPair(String securityProvider, int asymmetricKeySize)
      throws Exception {
    // BouncyCastle is registered at most once per JVM. saveKeyPair calls this before
    // createCertificate and the PEMWriter calls, so BC is present when they run. Checking first
    // keeps repeated generations from adding it again.
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }
    
    KeyPairGenerator keyPairGen;
    if (securityProvider != null) {
      keyPairGen = KeyPairGenerator.getInstance(ASYMMETRIC_ALG, securityProvider);
    } else {
      keyPairGen = KeyPairGenerator.getInstance(ASYMMETRIC_ALG);
    }
    keyPairGen.initialize(asymmetricKeySize);
    return keyPairGen.generateKeyPair();
  }

  /**
   * Generates a self signed certificate for the commonName given.
   * @param keys Key pair to base the certificate on.
   * @param commonName the common name to give the certificate.
   * @return the generated certificate.
   * @throws InvalidKeyException thrown if one of the creation arguments was invalid.
   * @throws NoSuchAlgorithmException thrown if public key provider isn't registered.
   * @throws NoSuchProviderException thrown if specified security provider doesn't exist.
   * @throws SignatureException thrown if the certificate couldn't be signed.
   */
  private X509Certificate createCertificate(KeyPair keys, String commonName) throws Exception {
    X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
    Calendar calendar = Calendar.getInstance();
    // The common name goes verbatim into DN syntax, so characters such as ',' or '=' in it are
    // parsed as DN separators.
    X509Name name = new X509Name("CN=" + commonName);
    
    certificateGenerator.reset();
    // Issuer and subject are the same name, and generate() below signs with the pair's own
    // private key, which makes the certificate self-signed.
    certificateGenerator.setIssuerDN(name);
    calendar.setTimeInMillis(System.currentTimeMillis());
    certificateGenerator.setNotBefore(calendar.getTime());
    // NotAfter is NotBefore plus 99 calendar years.
    calendar.add(Calendar.YEAR, CERTIFICATE_VALIDITY_TIME_YEARS);
    certificateGenerator.setNotAfter(calendar.getTime());
    certificateGenerator.setPublicKey(keys.getPublic());
    // The serial number comes from the clock, so two certificates created in the same millisecond
    // get equal serials.
    certificateGenerator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
    certificateGenerator.setSubjectDN(name);
    certificateGenerator.setSignatureAlgorithm("SHA1withRSA");
    return certificateGenerator.generate(keys.getPrivate());
  }

  /**
   * Main method, starts the application.
   * @param args Not used.
   */
  public static void main(String[] args) {
    new KeyGeneratorGui();
  }
}
