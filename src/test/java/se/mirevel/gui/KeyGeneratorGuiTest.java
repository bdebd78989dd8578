/*
 * Exercises the key pair generator window end to end. Each test builds a KeyGeneratorGui, which
 * must show a frame with the expected title, then finds that frame's content pane and reaches its
 * components by position. Buttons are clicked on the event thread while the test thread polls for
 * the modal dialog that opens; the test then answers that dialog through invokeAndWait so the
 * click handler can return. Results are checked through the messages shown and the files written,
 * and saveKeyPair is also called directly to inspect the keystore, certificate and PEM files.
 */
package se.mirevel.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the key pair generator window as main opens it, through public Swing API only.
 */
public class KeyGeneratorGuiTest {
  /**
   * The open helper matches frames by this exact title, so changing the window title breaks every
   * test.
   */
  private static final String TITLE = "Examplepay Keypair generator";
  private static final String SUCCESS = "The key pairs were generated successfully!";

  /**
   * Gives each test a fresh directory that JUnit deletes afterwards, so file listings start empty.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Set by open; every helper that reads pane needs open to have run first.
   */
  private KeyGeneratorGui gui;
  private Container pane;

  /**
   * Without this, frames from earlier tests would stay in Frame.getFrames and open could pick a
   * stale content pane.
   */
  @After
  public void closeWindows() {
    for (Frame frame : Frame.getFrames()) {
      frame.dispose();
    }
  }

  @Test
  public void startOpensTheWindow() {
    open();
    assertEquals("Key Destination", part(1, JLabel.class).getText());
    assertEquals("Merchant Agreement Code", part(3, JLabel.class).getText());
    assertEquals("New Password", part(5, JLabel.class).getText());
    assertNotNull(pathButton().getIcon());
    assertEquals("Generate Keys", generateButton().getText());
    assertEquals("", destinationField().getText());
  }

  @Test
  public void folderButtonPicksADirectory() throws Exception {
    open();
    File folder = temp.newFolder("keys");

    // The chooser must allow directories only.
    JFileChooser chooser = clickForDialog(pathButton(), JFileChooser.class);
    assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
    // Runs on the event thread, where the modal dialog's loop runs, so the handler has copied the
    // path into the field before invokeAndWait returns.
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(folder);
      chooser.approveSelection();
    });
    assertEquals(folder.getAbsolutePath(), destinationField().getText());

    // Cancelling a second chooser, even with another folder selected, must keep the earlier path.
    JFileChooser again = clickForDialog(pathButton(), JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> {
      again.setSelectedFile(temp.getRoot());
      again.cancelSelection();
    });
    assertEquals(folder.getAbsolutePath(), destinationField().getText());
  }

  @Test
  public void generateButtonWritesTheKeyFiles() throws Exception {
    open();
    File folder = temp.getRoot();

    assertEquals(SUCCESS, generate(folder.getPath(), "M1", "secret"));
    // fileNames sorts, so the expected order is "M1-private.pem" before "M1-public.pem" ('r' <
    // 'u'), then "M1.p12" ('-' < '.').
    assertEquals(List.of("M1-private.pem", "M1-public.pem", "M1.p12"), fileNames(folder));
  }

  @Test
  public void generateButtonRefusesBadInputAndWritesNothing() throws Exception {
    open();
    File folder = temp.newFolder("keys");
    File regularFile = temp.newFile("not-a-folder");
    String path = folder.getPath();

    // Each blank input is a single space, so whitespace-only input is expected to count as empty.
    assertEquals("Password can't be empty!", generate(path, "M1", " "));
    assertEquals("Merchant code can't be empty!", generate(path, " ", "secret"));
    assertEquals("Key destination can't be empty!", generate(" ", "M1", "secret"));
    assertEquals("The given destination is not an existing directory!",
        generate(regularFile.getPath(), "M1", "secret"));
    // A code naming a missing sub-folder makes the keystore write itself fail.
    assertEquals("An unexpected error occurred during the key pair generation!",
        generate(path, "missing/M1", "secret"));
    // No refused attempt, including the failed keystore write, may leave a file behind.
    assertEquals(List.of(), fileNames(folder));
  }

  @Test
  public void saveKeyPairWritesAMatchingKeystoreAndPemFiles() throws Exception {
    open();
    File folder = temp.getRoot();
    char[] password = "secret".toCharArray();
    // Taken before generation to bound notBefore; the 1000 ms slack covers X.509 times, which hold
    // whole seconds and so can fall up to 999 ms before start.
    long start = System.currentTimeMillis();

    assertEquals(SUCCESS, gui.saveKeyPair(folder.getPath(), "M1", "secret"));

    File keystoreFile = new File(folder, "M1.p12");
    KeyStore keystore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystoreFile)) {
      keystore.load(in, password);
    }
    // The JDK's PKCS12 keystore looks aliases up regardless of case.
    assertEquals(1, keystore.size());
    assertTrue(keystore.isKeyEntry("M1"));
    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keystore.getEntry("M1",
        new KeyStore.PasswordProtection(password));
    X509Certificate certificate = (X509Certificate) entry.getCertificate();
    assertEquals("CN=M1", certificate.getSubjectX500Principal().getName());
    assertEquals("CN=M1", certificate.getIssuerX500Principal().getName());
    // Verifying with its own public key shows the certificate is self-signed, matching the equal
    // subject and issuer.
    certificate.verify(certificate.getPublicKey());
    assertEquals(2048, ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength());
    long notBefore = certificate.getNotBefore().getTime();
    assertTrue(notBefore >= start - 1000 && notBefore <= System.currentTimeMillis());
    // Exact equality needs notAfter to be notBefore plus 99 calendar years, e.g. 1 March of one
    // year gives 1 March 99 years later.
    Calendar expiry = Calendar.getInstance();
    expiry.setTime(certificate.getNotBefore());
    expiry.add(Calendar.YEAR, 99);
    assertEquals(expiry.getTime(), certificate.getNotAfter());

    // The public PEM holds a bare SubjectPublicKeyInfo whose encoding must equal the certificate's
    // key.
    JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
    try (PEMParser parser = new PEMParser(new FileReader(new File(folder, "M1-public.pem")))) {
      assertArrayEquals(certificate.getPublicKey().getEncoded(),
          converter.getPublicKey((SubjectPublicKeyInfo) parser.readObject()).getEncoded());
    }
    // The private PEM is an encrypted key pair; decrypting it with the keystore password must give
    // the same keys as the keystore entry.
    try (PEMParser parser = new PEMParser(new FileReader(new File(folder, "M1-private.pem")))) {
      KeyPair keys = converter.getKeyPair(((PEMEncryptedKeyPair) parser.readObject())
          .decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password)));
      assertArrayEquals(entry.getPrivateKey().getEncoded(), keys.getPrivate().getEncoded());
      assertArrayEquals(certificate.getPublicKey().getEncoded(), keys.getPublic().getEncoded());
    }

    // Keeps the keystore bytes so the second call, with another password, can be shown to leave
    // the file unchanged.
    byte[] before = Files.readAllBytes(keystoreFile.toPath());
    assertEquals("Keystore: " + folder.getPath() + "/M1.p12 already exists! Delete files or "
        + "choose different directory.", gui.saveKeyPair(folder.getPath(), "M1", "other"));
    assertArrayEquals(before, Files.readAllBytes(keystoreFile.toPath()));
  }

  /** Opens the window as main does and finds its content pane. */
  private void open() {
    // The constructor is expected to show the window itself; if several showing frames match, the
    // last one found wins.
    gui = new KeyGeneratorGui();
    for (Frame frame : Frame.getFrames()) {
      if (TITLE.equals(frame.getTitle()) && frame.isShowing()) {
        pane = ((JFrame) frame).getContentPane();
      }
    }
    assertNotNull("no window titled " + TITLE, pane);
  }

  /** Fills in the window, clicks Generate Keys and returns the message it shows. */
  private String generate(String destination, String code, String password) throws Exception {
    // Indices 0, 4 and 6 are the destination, code and password fields.
    destinationField().setText(destination);
    part(4, JTextField.class).setText(code);
    part(6, JPasswordField.class).setText(password);
    JOptionPane message = clickForDialog(generateButton(), JOptionPane.class);
    // Setting the value closes the option pane's dialog, which lets the click handler finish
    // before the message is read.
    SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
    return (String) message.getMessage();
  }

  /** Clicks a button that opens a modal dialog and returns the dialog's content of that type. */
  private static <T extends Component> T clickForDialog(JButton button, Class<T> type)
      throws InterruptedException {
    // invokeLater is used because doClick blocks inside the modal dialog until it closes. The loop
    // then polls 200 times, 50 ms apart, for about 10 seconds.
    SwingUtilities.invokeLater(button::doClick);
    for (int tries = 0; tries < 200; tries++) {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          // Only direct children of the dialog's content pane are searched.
          for (Component component : ((JDialog) window).getContentPane().getComponents()) {
            if (type.isInstance(component)) {
              return type.cast(component);
            }
          }
        }
      }
      Thread.sleep(50);
    }
    fail("no dialog with a " + type.getSimpleName() + " opened");
    // Never reached, since fail throws; the return only satisfies the compiler.
    return null;
  }

  /** The window's parts, in the order the constructor adds them. */
  private <T extends Component> T part(int index, Class<T> type) {
    // A change in the order the constructor adds parts shows up here as a ClassCastException.
    return type.cast(pane.getComponent(index));
  }

  private JTextField destinationField() {
    return part(0, JTextField.class);
  }

  private JButton pathButton() {
    return part(2, JButton.class);
  }

  private JButton generateButton() {
    return part(7, JButton.class);
  }

  private static List<String> fileNames(File folder) {
    // list gives no defined order, hence the sort.
    String[] names = folder.list();
    Arrays.sort(names);
    return List.of(names);
  }
}
