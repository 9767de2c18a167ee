/*
 * Builds a small Swing window where the user enters a password twice and a site name, checks them,
 * and passes them to KeyCipherFactory.saveSealedPassword. Key and window adapters in the same
 * package hold a reference to this frame: the OK button's key adapter reaches the private
 * generateKey through triggerGenerateKey, while Cancel's key adapter and the window-close adapter
 * dispose the frame and exit the JVM. Every label, tooltip, font name, dialog text and the
 * look-and-feel class name is read by index from a static string table filled at class load.
 * initComponents must finish before the frame is packed, since pack sizes it from the fixed layout
 * set there.
 */
package alrarix.storage.server.skey;

import alrarix.ui.XYConstraints;
import alrarix.ui.XYLayout;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Main user interface, used for User accessing secret key generating.
 * That is to say, this is used for user crypt key GUI.
 */
public class SecretKeyGenerator extends JFrame
{
  XYLayout mainLayout = new XYLayout();
  JPanel panel = new JPanel();
  XYLayout panelLayout = new XYLayout();
  JLabel passwordLabel = new JLabel();
  JLabel confirmLabel = new JLabel();
  JPasswordField confirmField = new JPasswordField();
  JPasswordField passwordField = new JPasswordField();
  JLabel siteNameLabel = new JLabel();
  JTextField siteNameField = new JTextField();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();

  /**
   * Each entry is decoded once during class initialisation; initComponents, generateKey and main
   * refer to entries by position, so reordering them changes which text appears where.
   */
  private static final String[] strings = {
  	decodeString(toXorChars("")),
  	decodeString(toXorChars("")),
  	decodeString(toXorChars("")),
  	decodeString(toXorChars("")),
  	decodeString(toXorChars("")),
  	decodeString(toXorChars("")),
  	decodeString(toXorChars("")),
  	decodeString(toXorChars("")),
  	decodeString(toXorChars("")),
  	decodeString(toXorChars("")),
  	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
  };

  public SecretKeyGenerator()
  {
    // Any exception from initComponents is printed and swallowed, so the frame is still built,
    // possibly with only part of its components set up.
    try
    {
      initComponents();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public static void main(String[] args)
  {
    try
    {
		// If the look-and-feel class cannot be loaded, the error is printed and startup continues
		// with the default look and feel.
		UIManager.setLookAndFeel(strings[13]);
    }
	catch(Exception ex)
	{
		ex.printStackTrace();
	}
    SecretKeyGenerator app = new SecretKeyGenerator();
    // pack runs first so the preferred size reflects the laid-out components, which the centring
    // below depends on.
    app.pack();
    Dimension paneSize = app.getPreferredSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the frame, e.g. a 1920-pixel screen and a 382-pixel frame give x = (1920 - 382) / 2
    // = 769.
    app.setLocation((int)(screenSize.getWidth() - paneSize.getWidth())/2,
    		(int)(screenSize.getHeight() - paneSize.getHeight())/2);
    app.show();
  }

  /**
   * Initialize the component information.
   */
  private void initComponents() throws Exception
  {
    setTitle(strings[1]);
    passwordLabel.setFont(new java.awt.Font(strings[8], Font.BOLD, 12));
    passwordLabel.setText(strings[12]);
    this.getContentPane().setLayout(mainLayout);
    confirmLabel.setText(strings[2]);
	confirmLabel.setFont(new java.awt.Font(strings[8], Font.BOLD, 12));
    okButton.setFont(new java.awt.Font(strings[8], Font.BOLD, 12));
    okButton.setToolTipText(strings[5]);
    okButton.setText(strings[6]);
    okButton.setDefaultCapable(true);
    cancelButton.setDefaultCapable(false);
    // As the root pane's default button, OK is pressed by Enter, which is why OkKeyAdapter ignores
    // Enter and space to avoid a second generation.
    getRootPane().setDefaultButton(okButton);
    okButton.requestFocus();
    okButton.addActionListener(new GenerateKeyListener(this));
	// Any other character typed while OK has focus also starts key generation.
	okButton.addKeyListener(new OkKeyAdapter(this));
    panel.setBorder(BorderFactory.createEtchedBorder());
    panel.setLayout(panelLayout);
    mainLayout.setWidth(372);
    mainLayout.setHeight(232);
    cancelButton.addActionListener(new ExitListener(this));
    // Any key typed while Cancel has focus ends the program at once.
    cancelButton.addKeyListener(new CancelKeyAdapter(this));
    cancelButton.setText(strings[9]);
    cancelButton.setFont(new java.awt.Font(strings[8], Font.BOLD, 12));
    cancelButton.setToolTipText(strings[3]);
    passwordField.addActionListener(new FocusFirstFieldListener(this));
    confirmField.addActionListener(new FocusSecondFieldListener(this));
    siteNameLabel.setFont(new java.awt.Font(strings[8], Font.BOLD, 12));
    siteNameLabel.setText(strings[10]);
    siteNameField.setToolTipText(strings[4]);
    siteNameField.setText(strings[11]);
    siteNameField.setCaretPosition(siteNameField.getText().length());
    passwordField.setToolTipText(strings[7]);
    confirmField.setToolTipText(strings[0]);
    this.getContentPane().add(panel, new XYConstraints(10, 10, 350, 211));
    panel.add(siteNameField, new XYConstraints(167, 104, 138, 23));
    panel.add(passwordLabel, new XYConstraints(33, 30, -1, -1));
    panel.add(passwordField, new XYConstraints(167, 30, 138, -1));
    panel.add(confirmLabel, new XYConstraints(33, 66, -1, -1));
    panel.add(confirmField, new XYConstraints(167, 66, 138, -1));
    panel.add(siteNameLabel, new XYConstraints(33, 104, 106, -1));
    panel.add(cancelButton, new XYConstraints(177, 153, 85, -1));
    panel.add(okButton, new XYConstraints(63, 153, 85, -1));
    addWindowListener(new ExitWindowAdapter(this));
  }

  /**
   * Clear both password fields and set the focus to the password field.
   *
   */
  private void clearFields()
  {
    passwordField.setText("");
    confirmField.setText("");
    passwordField.requestFocus();
  }

  private void generateKey()
  {
    String pwd = new String(passwordField.getPassword());
    String confPwd = new String(confirmField.getPassword());
    // An error appears here only when both fields are empty; if just one is empty, the mismatch
    // branch below reports it.
    if ((pwd == null || pwd.length() == 0)
        && (confPwd == null || confPwd.length() == 0))
    {
      JOptionPane.showInternalMessageDialog(panel.getParent(),
          strings[19], strings[20],
          JOptionPane.ERROR_MESSAGE);
    }
    else if (!pwd.equals(confPwd))
    {
      JOptionPane.showInternalMessageDialog(panel.getParent(),
          strings[15],
          strings[20], JOptionPane.ERROR_MESSAGE);
    }
    else if (pwd.length() < 6)
    {
      JOptionPane.showInternalMessageDialog(panel.getParent(),
          strings[17],
          strings[20], JOptionPane.ERROR_MESSAGE);
    }
    else
    {
      String siteName = new String(siteNameField.getText());

      // Only a completely empty site name is rejected; text made of spaces passes.
      if (siteName.equals(""))
      {
        /** the site name must not be empty */
        JOptionPane.showInternalMessageDialog(panel.getParent(),
            strings[21],
            strings[20], JOptionPane.ERROR_MESSAGE);
      }
      else
      {
        try
        {
          // A failure while saving shows an error dialog and prints the stack trace instead of
          // propagating.
          KeyCipherFactory.saveSealedPassword(pwd, siteName);
          JOptionPane.showInternalMessageDialog(panel.getParent(),
              strings[18], strings[16],
              JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception ex)
        {
          JOptionPane.showInternalMessageDialog(panel.getParent(),
              strings[14],
              strings[20], JOptionPane.ERROR_MESSAGE);
          ex.printStackTrace();
        }
      }
    }

    // Runs after every branch, so both password fields are emptied even after a successful save,
    // while the site name is kept.
    this.clearFields();
  }

  /** trigger generate key method */
  static void triggerGenerateKey(SecretKeyGenerator generator)
  {
    // Package-level bridge that lets the key adapters, which are separate classes, call the
    // private generateKey.
    generator.generateKey();
  }

  /** obfuscation code start */
  private static char[] toXorChars(String s)
  {
	  /** simple obfuscation, can only been used for single char now */
	  char[] cs = s.toCharArray();
	  int magic = 12;
	  // Only a one-character string is changed; empty or longer strings come back unchanged.
	  if (cs.length == 1)
	  cs[0] ^= magic;
	  return cs;
  }

  private static String decodeString(char[] cs)
  {
	  // Each character is XORed with a key chosen by its index, e.g. index 6 gives 6 % 5 = 1 and
	  // so xOr1 = 24.
	  for (int i = 0, j = cs.length; i < j; i++)
	  	cs[i] ^= getKey(i);
	  // intern makes equal decoded strings share one instance.
	  return new String(cs).intern();
  }

  private static int getKey(int keyId)
  {
	  int result = 0;

	  // generate integer key by key id
	  switch (keyId % 5)
	  {
		  case 0: result = xOr0; break;
		  case 1: result = xOr1; break;
		  case 2: result = xOr2; break;
		  case 3: result = xOr3; break;
		  default: result = xOr4;
	  }

	  return result;
  }
  /**
   * The five key values repeat in this order for every five characters, as selected by getKey.
   */
  private static final int xOr0 = 45, xOr1 = 24, xOr2 = 111, xOr3 = 84, xOr4 = 12;
  /** obfuscation code end */
}
