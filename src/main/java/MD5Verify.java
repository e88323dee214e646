/*
 * Checks files against MD5 checksum lists, where each .md5 file holds lines of a hash and a name
 * of a file in the same directory. main reads an optional --stdout flag and builds a Swing window.
 * It then passes each argument, or with none the directory of this class or its jar, to verify.
 * verify walks a directory's .md5 files and hands each to verifyFile, which compares sums from
 * getMD5Sum. Counters, the seen-name map and the widgets are static state shared by every call.
 */
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class MD5Verify {

	/**
	 * When true, print writes to standard output instead of the text area, and the window is never
	 * shown.
	 */
	static private boolean stdout = false;

	/**
	 * Used as a set of names already handled (values are null); a name seen again is reported as a
	 * hidden version and not verified.
	 */
	static private TreeMap treeMap;
	/**
	 * Running totals over the whole run; never reset, so summaries include earlier arguments.
	 */
	static private int errors = 0, OKs = 0;

	static private JFrame frame;
	static private JTextArea textArea;
	static private JScrollPane scrollPane;
	static private JLabel errorLabel;
	static private JLabel OKLabel;

	/**
	 * Panel that lays out its children with a BoxLayout along the given axis.
	 */
	static private class MyBox extends JPanel {
		MyBox(int orientation) {
			setLayout(new BoxLayout(this, orientation));
		}
	}

	static String bytesToHex(byte[] b) {
		String tmp = "";
		int i;
		for (i = 0; i < b.length; i++) {
			int c1, c2;

			// Masking with 0xF0 before shifting stops negative bytes from sign-extending, and
			// adding 'a' - 10 maps 10..15 to a..f, so 0x3C gives '3' then 'c'.
			c1 = (b[i] & 0xF0) >> 4;
			if (c1 < 10)
				c1 = c1 + '0';
			else
				c1 = c1 + 'a' - 10;
			c2 = b[i] & 0x0F;
			if (c2 < 10)
				c2 = c2 + '0';
			else
				c2 = c2 + 'a' - 10;

			tmp = tmp + (char) c1 + (char) c2;
		}
		return tmp;
	}

	static JMenuBar createMenuBar() {
		JMenuBar mb = new JMenuBar();
		JMenu menu;
		JMenuItem menuItem;

		menu = new JMenu("File");
		menuItem = new JMenuItem("Quit");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		menu.add(menuItem);
		mb.add(menu);

		menu = new JMenu("Help");
		menuItem = new JMenuItem("About");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane
						.showMessageDialog(
								frame,
								new JLabel(
										"<html>" + Version.product + " "
												+ Version.version + "<br>"
												+ Version.copyright + "<br>"
												+ "<a href=\""
												+ Version.authorHome + "\">"
												+ Version.authorHome + "</a>"
												+ "</html>"));
			}
		});
		menu.add(menuItem);
		mb.add(menu);
		return mb;
	}

	static JComponent createInfoPanel() {
		MyBox box = new MyBox(BoxLayout.Y_AXIS);
		box.setAlignmentX(0.0f);
		OKLabel = new JLabel();
		box.add(OKLabel);
		errorLabel = new JLabel();
		// errorLabel must exist before this call; the error line starts at zero while the OK label
		// stays blank until the first match.
		showErrorNum();
		box.add(errorLabel);
		return box;
	}

	/**
	 * returns MD5 sum as a String of 0-formatted hexadecimal numbers
	 */
	static String getMD5Sum(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			while (true) {
				byte[] buf = new byte[4096];
				// Reads 4096-byte chunks until read returns -1; an empty file gives the digest of
				// no input.
				int n = in.read(buf);
				if (n < 0)
					break;
				digest.update(buf, 0, n);
			}
			// Always 32 lowercase hex characters, which verifyFile compares case-sensitively.
			return bytesToHex(digest.digest());
		} finally {
			in.close();
		}
	}

	/**
	 * Left-pads n with spaces to width l; longer numbers stay as they are, so format(42, 5) is
	 * "   42".
	 */
	static String format(int n, int l) {
		StringBuffer sb = new StringBuffer();
		sb.append(n);
		while (sb.length() < l)
			sb.insert(0, ' ');
		return new String(sb);
	}

	public static void main(String[] args) throws Exception {

		int i = 0;
		// --stdout is recognised only as the first argument.
		if ((args.length > i) && (args[i].equals("--stdout"))) {
			stdout = true;
			println(Version.product + " " + Version.version + " "
					+ Version.copyright);
			++i;
		}

		/*
		 * create GUI
		 */

		frame = new JFrame(Version.product);
		// Centres the 640x480 window on the screen bounds: at origin on 1920x1080 this gives x
		// 640, y 300.
		Rectangle sb = frame.getGraphicsConfiguration().getBounds();
		int width = 640, height = 480;
		frame.setBounds(sb.x + (sb.width - width) / 2,
				sb.y + (sb.height - height) / 2, width, height);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.setJMenuBar(createMenuBar());
		textArea = new JTextArea();
		scrollPane = new JScrollPane(textArea);
		MyBox box = new MyBox(BoxLayout.Y_AXIS);
		box.setAlignmentX(0.0f);
		box.add(createInfoPanel());
		box.add(scrollPane);
		frame.getContentPane().add(box);
		// Widgets are built even in stdout mode because the counter labels are updated on every
		// result.
		if (!stdout) {
			frame.setVisible(true);
		}

		/*
		 * verify
		 */

		treeMap = new TreeMap();

		if (args.length > i) {
			for (; i < args.length; i++) {
				verify(new File(args[i]));
			}
		} else {
			/*
			 * no arguments: verify the directory containing this class or
			 * its jar file
			 */
			String clName = "MD5Verify.class";
			// "jar:file:/opt/app/m.jar!/MD5Verify.class" loses both prefixes and is cut after
			// ".jar", giving "/opt/app/m.jar", which is URL-decoded ("%20" to a space) and whose
			// parent directory is verified.
			clName = ClassLoader.getSystemResource(clName).toString();
			if (clName.startsWith("jar:"))
				clName = clName.substring(4);
			if (clName.startsWith("file:"))
				clName = clName.substring(5);
			int index = clName.indexOf(".jar!");
			if (index > 0)
				clName = clName.substring(0, index + 4);
			verify(new File(new URI(clName).getPath()).getParentFile());
		}
	}

	static void print(String s) {
		if (stdout) {
			System.out.print(s);
			System.out.flush();
			return;
		}
		textArea.append(s);
		int end = textArea.getCaretPosition();
		// Scrolls to the new text only when the caret sat at the end before appending.
		if (end == (textArea.getText().length() - s.length()))
			textArea.setCaretPosition(end + s.length());
	}

	static void println(String s) {
		print(s + "\n");
	}

	static void showErrorNum() {
		errorLabel.setText(format(errors, 5) + " files differ");
	}

	/**
	 * verify files in directory
	 */
	static void verify(File dir) throws Exception {

		// A non-directory path is read as a .md5 list itself, with no summary printed.
		if (!dir.isDirectory()) {
			/*
			 * no directory but a file: verify this file
			 */
			verifyFile(dir);
			return;
		}

		println("directory to verify = " + dir);

		/*
		 * collect file names ending in .md5 in this directory for
		 * verification:
		 */

		String[] s = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".md5");
			}
		});

		// list returns null when the directory cannot be read; nothing is then verified or
		// summarised.
		if (s == null) {
			return;
		}

		Arrays.sort(s);

		/*
		 * verify:
		 */

		for (int i = s.length - 1; i >= 0; i--) {
			println("");
			println(s[i] + " -->");
			verify(new File(dir, s[i]));
		}

		println("");
		println("" + OKs + " MD5 checksums are identical");
		println("" + errors + " MD5 checksums differ");

	}

	/**
	 * verify file
	 */
	static void verifyFile(File md5file) throws Exception {
		BufferedReader lr = new BufferedReader(new InputStreamReader(
				new FileInputStream(md5file), "UTF-8"));
		try {
			String line;
			while ((line = lr.readLine()) != null) {
				/*
				 * line is of the form: <md5-hash>, two separator characters,
				 * <filename>; a shorter line (a blank one, say) is skipped
				 */
				if (line.length() < 34)
					continue;
				String sum = line.substring(0, 32);
				String name = line.substring(34);
				print(name + "... ");
				File nf = new File(md5file.getParent(), name);
				if (treeMap.containsKey(name)) {
					println("hidden version - cannot verify");
				} else if (!nf.exists()) {
					println("--> does not exist");
					errors++;
					showErrorNum();
				} else {
					try {
						if (getMD5Sum(nf).equals(sum)) {
							println("OK");
							OKs++;
							OKLabel.setText(format(OKs, 5)
									+ " files seem to be OK");
						} else {
							println("--> error");
							errors++;
							showErrorNum();
						}
					} catch (IOException e) {
						println("--> IO error");
						errors++;
						showErrorNum();
					}
				}
				// Recorded after every outcome, so a later repeat of the name, even in this file,
				// is skipped as hidden.
				treeMap.put(name, null);
			}
		} finally {
			lr.close();
		}
	}

}
