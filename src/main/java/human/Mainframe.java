/*
 * Builds the main window of a desktop tool that produces TOCs, gated by a license key file, and
 * hands the actual building to a Hum instance when Start is pressed. main sets up file logging and
 * then constructs the frame. The constructor lays out absolutely positioned labels, loads the key
 * file into the static prop, and either switches to demo mode or checks the signed license values
 * through nontamperedkey and then checks the expiry through checkdate. Either check can end the
 * process before the window is shown. The static prop is shared state, so it must be loaded before
 * nontamperedkey or checkdate read it.
 */
package human;

import com.lowagie.text.DocumentException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Mainframe extends JFrame {
	/**
	 * Shared by the static debug, log and logError helpers; initLog attaches the file handler to
	 * it.
	 */
	private static Logger logger = Logger.getLogger("TOCBuilderLog");
	/**
	 * Stays null until initLog succeeds; initLog checks it so a second call does not attach
	 * another handler.
	 */
	private static FileHandler fh = null;
	Font bigFont = new Font("Arial", Font.ITALIC, 10);
	JButton start = new JButton("Start building TOCs");
	JButton quit = new JButton("Quit");
	private final JLabel lblNewLabel = new JLabel("");
	/**
	 * Passed to rk with each license value; nontamperedkey compares the resulting signatures with
	 * the ones stored in the key file.
	 */
	static String guesswho = "<HMAC_KEY_PLACEHOLDER>";
	static readkey rk = new readkey();
	/**
	 * Static so that nontamperedkey, which is also static, can read the values the constructor
	 * loads.
	 */
	static Properties prop = new Properties();
	String fileName = "nanokinetik.key";
	/**
	 * Set only when the key file is missing; it skips both license checks and is passed on to
	 * Hum.mainloop.
	 */
	boolean demomode = false;
	private int labelFieldsWidth = 500;
	/**
	 * Base y coordinate for the b1 to b6 text lines, which are stacked at fixed offsets below it.
	 */
	private int checkerSectionStart = 65;

	/**
	 * Reads the header text for Hum from the "string" key of configuration.ini. If that key is
	 * absent, Properties returns null.
	 */
	public static String readapplicant() {
		Properties prop = new Properties();

		try (InputStream stream = new FileInputStream("configuration.ini")) {
			prop.load(stream);
		} catch (FileNotFoundException e) {
			Mainframe.logError("Mainframe", "readapplicant",
					"'configuration.ini' not found!", e);
			// A missing or unreadable file yields a run of spaces instead of an exception, so the
			// Start action still proceeds.
			return "             ";
		} catch (IOException e) {
			Mainframe.logError("Mainframe", "readapplicant",
					"'configuration.ini' cannot be opened!", e);
			return "              ";
		}

		return prop.getProperty("string");

	}

	public Mainframe() throws InvalidKeyException, NoSuchAlgorithmException,
			IOException {
		super("Acmetoc TOC Builder");

		this.setIconImage(Toolkit.getDefaultToolkit().getImage(
				getClass().getResource("/resource/icon.gif")));
		setSize(530, 380);
		getContentPane().setBackground(Color.white);
		// With a null layout, every component must get explicit bounds through setBounds, or it
		// has zero size and does not appear.
		getContentPane().setLayout(null);

		JLabel headerLabel = new JLabel();
		headerLabel.setBounds(0, 0, 518, 80);
		headerLabel.setIcon(new ImageIcon(getClass().getResource("/resource/header.png")));
		getContentPane().add(headerLabel);
		
		JLabel b1 = new JLabel();
		b1.setBounds(5, checkerSectionStart + 20, labelFieldsWidth, 14);
		b1.setFont(new Font("Arial", Font.PLAIN, 12));
		b1.setForeground(Color.BLACK);
		getContentPane().add(b1);
		b1.setText("Nees TOC Builder");

		JLabel b2 = new JLabel();
		b2.setBounds(5, checkerSectionStart + 34, labelFieldsWidth, 14);
		b2.setFont(new Font("Arial", Font.PLAIN, 12));
		b2.setForeground(Color.BLACK);
		getContentPane().add(b2);
		b2.setText("Version 3.0");

		JLabel b3 = new JLabel();
		b3.setBounds(5, checkerSectionStart + 48, labelFieldsWidth, 14);
		b3.setFont(new Font("Arial", Font.PLAIN, 12));
		b3.setForeground(Color.BLACK);
		Font font = b3.getFont();
		// Copies the font attributes, adds underlining and derives a new font, so the label looks
		// like a clickable link.
		Map attributes = font.getAttributes();
		attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		b3.setFont(font.deriveFont(attributes));
		getContentPane().add(b3);
		b3.setText("\u00a92021 Acmetoc Ltd. All rights reserved.");
		// Each of the text labels b3 to b6 opens the same site in the default browser; a failure
		// is only logged.
		b3.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				String myURL = "http://www.acmetoc.example";
				Desktop myNewBrowserDesktop = Desktop.getDesktop();

				try {
					myNewBrowserDesktop.browse(new URI(myURL));
				} catch (IOException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				} catch (URISyntaxException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				}
			}
		});

		JLabel b4 = new JLabel();
		b4.setBounds(5, checkerSectionStart + 70, labelFieldsWidth, 14);
		b4.setFont(new Font("Arial", Font.PLAIN, 12));
		b4.setForeground(Color.GRAY);
		getContentPane().add(b4);
		b4.setText("Warning: This computer program is protected by copyright law and international treaties.");
		b4.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				String myURL = "http://www.acmetoc.example";
				Desktop myNewBrowserDesktop = Desktop.getDesktop();

				try {
					myNewBrowserDesktop.browse(new URI(myURL));
				} catch (IOException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				} catch (URISyntaxException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				}
			}
		});

		JLabel b5 = new JLabel();
		b5.setBounds(5, checkerSectionStart + 84, labelFieldsWidth, 14);
		b5.setFont(new Font("Arial", Font.PLAIN, 12));
		b5.setForeground(Color.GRAY);
		getContentPane().add(b5);
		b5.setText("Unauthorised reproduction or distribution of this program, or any portion of it,");
		b5.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				String myURL = "http://www.acmetoc.example";
				Desktop myNewBrowserDesktop = Desktop.getDesktop();

				try {
					myNewBrowserDesktop.browse(new URI(myURL));
				} catch (IOException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				} catch (URISyntaxException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				}
			}
		});

		JLabel b6 = new JLabel();
		b6.setBounds(5, checkerSectionStart + 98, labelFieldsWidth, 14);
		b6.setFont(new Font("Arial", Font.PLAIN, 12));
		b6.setForeground(Color.GRAY);
		getContentPane().add(b6);
		b6.setText("may result in penalties.");
		b6.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				String myURL = "http://www.acmetoc.example";
				Desktop myNewBrowserDesktop = Desktop.getDesktop();

				try {
					myNewBrowserDesktop.browse(new URI(myURL));
				} catch (IOException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				} catch (URISyntaxException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				}
			}
		});

		// The two blue labels below open reference documents in the browser, with the same
		// log-only error handling.
		JLabel c1 = new JLabel();
		c1.setBounds(5, 238, labelFieldsWidth, 14);
		c1.setFont(new Font("Arial", Font.PLAIN, 12));
		c1.setForeground(Color.BLUE);
		getContentPane().add(c1);
		c1.setText("Harmonised Nees Guidance");
		c1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				String myURL = "http://esubmission.ema.europa.eu/tiges/docs/NeeS%20eGuidance%20Document%20v3%200_2011_TIGes%20adopted%20for%20publication.pdf";
				Desktop myNewBrowserDesktop = Desktop.getDesktop();

				try {
					myNewBrowserDesktop.browse(new URI(myURL));
				} catch (IOException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				} catch (URISyntaxException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				}
			}
		});

		JLabel c2 = new JLabel();
		c2.setBounds(5, 252, labelFieldsWidth, 14);
		c2.setFont(new Font("Arial", Font.PLAIN, 12));
		c2.setForeground(Color.BLUE);
		getContentPane().add(c2);
		c2.setText("NeeS Validation Criteria");
		c2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				String myURL = "http://esubmission.ema.europa.eu/tiges/docs/Copy%20of%20NeeS%20Validation%20Criteria%20v4%200_for%20publication%20130320.xls";
				Desktop myNewBrowserDesktop = Desktop.getDesktop();

				try {
					myNewBrowserDesktop.browse(new URI(myURL));
				} catch (IOException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				} catch (URISyntaxException e) {
					Mainframe.logError("Mainframe", "Mainframe",
							"'" + myURL + "' cannot be opened!", e);
				}
			}
		});

		// Only a missing key file leads to demo mode. Any other IOException escapes the
		// constructor and is logged by main.
		try {
			prop.load(new FileInputStream(fileName));

		} catch (FileNotFoundException e) {
			// The dialog may exit the process here; if the user continues, demo placeholders fill
			// in the two keys that the labels display.
			launchemailforakeyordemo();
			demomode = true;
			prop.setProperty("company", "Demo mode - TOCs are labelled");
			prop.setProperty("enddate", "Not applicable");
		}

		// Runs before the expiry check, so the end date is verified against its signature before
		// checkdate parses it.
		if (!demomode)
			nontamperedkey();

		JPanel panel = new JPanel();
		panel.setBounds(5, 274, labelFieldsWidth + 5, 66);
		panel.setBackground(Color.LIGHT_GRAY);
		getContentPane().add(panel);
		panel.setLayout(null);

		start.setBounds(10, 11, 154, 44);
		panel.add(start);
		start.setActionCommand("start");
		start.setMnemonic(KeyEvent.VK_S);
		start.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// mainloop runs on the event thread, so the wait cursor stays until it returns and
				// the finally block restores the default cursor.
				start.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				start.setFocusable(false);

				Hum h = new Hum();
				// Reads configuration.ini again on every press, so edits made while the window is
				// open take effect on the next run.
				h.setheader(readapplicant());
				try {
					h.mainloop(demomode);
				} catch (FileNotFoundException e1) {
					Mainframe.logError("Mainframe", "Mainframe",
							"File not found error! - " + e1.getMessage(), e1);
				} catch (DocumentException e1) {
					Mainframe.logError("Mainframe", "Mainframe",
							"File not opened error! - " + e1.getMessage(), e1);
				} finally {
					start.setCursor(Cursor
							.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}

			}
		});
		quit.setBounds(420, 11, 71, 44);
		panel.add(quit);
		quit.setActionCommand("quit");
		quit.setMnemonic(KeyEvent.VK_Q);

		JLabel label_company = new JLabel();
		label_company.setBounds(10, 199, 306, 14);
		getContentPane().add(label_company);
		// In demo mode this shows the placeholder text set in the catch block above.
		label_company.setText(prop.getProperty("company"));

		JLabel label_enddate = new JLabel();
		label_enddate.setBounds(10, 213, 306, 14);
		getContentPane().add(label_enddate);
		label_enddate.setText("License expiry: " + prop.getProperty("enddate"));

		quit.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				start.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				lblNewLabel.setText("Quit");
				System.exit(0);
			}
		});

		// Only a licensed run is date-checked. checkdate shows its own warning, and the exit
		// happens before setVisible, so the window never appears.
		if (demomode == false && checkdate(prop.getProperty("enddate"))==false){
			start.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			System.exit(0);
		};
		
		setLocation(100, 100);
		setResizable(false);
		setVisible(true);
		// Closing the window ends the JVM as the Quit button does.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

	}

	// Expects enddate as dd.mm.yyyy (fixed positions)
	public static boolean checkdate(String enddate) {

		// Positions are fixed: characters 0–1 are the day, 3–4 the month and 6–9 the year. A
		// string shorter than ten characters throws StringIndexOutOfBoundsException, and
		// non-digits throw NumberFormatException.
		debug("Mainframe", "checkdate", "endate: " + enddate);
		Calendar calenddate = Calendar.getInstance();
		calenddate.set(Calendar.YEAR,
				Integer.parseInt(enddate.substring(6, 10)));
		// Calendar months are zero-based, so a month field of "03" becomes 2 here.
		calenddate.set(Calendar.MONTH,
				Integer.parseInt(enddate.substring(3, 5)) - 1);
		calenddate.set(Calendar.DATE,
				Integer.parseInt(enddate.substring(0, 2)));

		// The hour, minute and second fields of calenddate keep the values from the moment it was
		// created, so only the date fields differ from now.
		Calendar now = Calendar.getInstance();
		if (calenddate.before(now)) {
			JOptionPane
					.showMessageDialog(
							null,
							"License expired, please contact your vendor.",
							"Acmetoc NeeS TOC builder",
							JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Formats each byte as two uppercase hex digits; a negative byte is taken unsigned, so {10,
	 * -1} gives "0AFF".
	 */
	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%1$02X", b));
		}
		return sb.toString();
	}

	public static void launchemailforakeyordemo() throws SocketException {
		Object[] options = { "Evaluation version", "Quit" };
		int answer;
		answer = JOptionPane
				.showOptionDialog(
						null,
						"The 'nanokinetik.key' license activation file is missing !\n\nFor more information contact info@acmetoc.example.\nWould you like to continue with an evaluation version ? ",
						"Acmetoc - License key activation",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
						null, options, options[0]);
		// Index 1 is the "Quit" option. Closing the dialog returns -1, which does not exit, so the
		// run continues in evaluation mode.
		if (answer == 1) {
			System.exit(0);
		}
	}

	// Checks the license values against their HMAC signatures; exits on mismatch
	public static boolean nontamperedkey() {

		boolean ok = true;

		// compareTo returning nonzero means the rebuilt signature differs from the stored one. The
		// company name is checked first, then the end date.
		if (rk.buildHmacSignature(guesswho, prop.getProperty("company"))
				.compareTo(prop.getProperty("companykey")) != 0) {
			ok = false;
			log("Mainframe", "nontamperedkey",
					"Company '" + prop.getProperty("company")
							+ "' has been tampered!");
			JOptionPane
					.showMessageDialog(
							null,
							"Company name "
									+ prop.getProperty("company")
									+ " has been tampered.");
			// The process ends before ok can be returned as false, so a caller only ever sees
			// true.
			System.exit(0);
		}

		if (rk.buildHmacSignature(guesswho, prop.getProperty("enddate"))
				.compareTo(prop.getProperty("enddatekey")) != 0) {
			ok = false;
			log("Mainframe", "nontamperedkey",
					"End date license has been tampered.");
			JOptionPane.showMessageDialog(null,
					"End date license has been tampered.");
			System.exit(0);
		}

		return ok;
	}

	/**
	 * initLog must run first so the constructor's log calls reach the file; exceptions from the
	 * constructor are only logged, and no window is shown.
	 */
	public static void main(String[] args) {
		try {

			initLog();
			new Mainframe();

		} catch (InvalidKeyException e) {
			Mainframe.logError("Mainframe", "main", "Error!", e);
		} catch (NoSuchAlgorithmException e) {
			Mainframe.logError("Mainframe", "main", "Error!", e);
		} catch (IOException e) {
			Mainframe.logError("Mainframe", "main", "Error!", e);
		}
	}
	
	/*
	 * LOGGING
	 */

	public static void debug(String sourceClass,String method, String message) {
		// FINE messages are dropped unless initLog has set the logger to Level.ALL.
		logger.logp(Level.FINE, sourceClass, method, message);
	}

	public static void log(String sourceClass,String method, String message) {
		logger.logp(Level.INFO, sourceClass, method, message);
	}

	public static void logError(String sourceClass,String method, String message,
			Exception ex) {
		logger.logp(Level.WARNING, sourceClass, method, message, ex);
	}

	private static void initLog() {

		if (fh == null) {
			try {
				// The false argument truncates the log file at each start rather than appending to
				// it.
				fh = new FileHandler("tocb_log.txt", false);
				fh.setFormatter(new SimpleFormatter());
				logger.addHandler(fh);
				// Lets debug messages at FINE through to the file handler; without this the logger
				// inherits the parent's level.
				logger.setLevel(Level.ALL);
				logger.log(Level.INFO, "Log file initialized!");
			} catch (Exception ex) {
				System.out.println("Log init error!");
				ex.printStackTrace();
			}
		}
	}

}
