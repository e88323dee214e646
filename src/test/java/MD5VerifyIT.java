/*
 * Tests of MD5Verify. The window and About tests call MD5Verify.main in this JVM; the others
 * start the built jar in a fresh JVM, as a user does, since stdout mode and the counters are static
 * and never reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MD5VerifyIT {

	/**
	 * Every run with --stdout prints this line first; the window report in verifiesFolderInWindow
	 * has no such line.
	 */
	static final String BANNER = "MD5Verify 20030429 Copyright (C) 2003 Alex Example\n";
	/**
	 * These are the a.md5 lines of the folder report, where a.txt is already checked in b.md5;
	 * verifiesOneListFile swaps the hidden line for OK because there a.md5 is the only list read.
	 */
	static final String A_LIST = "a.txt... hidden version - cannot verify\n"
			+ "bad.txt... --> error\n" + "missing.txt... --> does not exist\n";

	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it after the test, so files
	 * written by one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;

	/*
	 * b.md5 is taken before a.md5 (reverse name order), so a.txt is checked there and hidden in
	 * a.md5; c.md5.txt is no list, sub is a folder, bad.txt has a wrong sum, missing.txt is absent,
	 * and a.md5 ends in a blank line.
	 */
	@Before
	public void setUp() throws Exception {
		dir = tmp.newFolder("d");
		new File(dir, "sub").mkdir();
		write(dir, "a.txt", "alpha");
		write(dir, "b.txt", "beta");
		write(dir, "bad.txt", "gamma");
		// The sum of an empty text stands against sub, which is a folder, so the line reports an
		// IO error rather than a sum mismatch.
		write(dir, "b.md5", md5("beta") + "  b.txt\n" + md5("") + "  sub\n" + md5("alpha") + "  a.txt\n");
		write(dir, "a.md5", md5("alpha") + "  a.txt\n" + md5("delta") + "  bad.txt\n" + md5("") + "  missing.txt\n\n");
		write(dir, "c.md5.txt", md5("beta") + "  b.txt\n");
	}

	static void write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * BigInteger(1, d) reads the digest as positive, and %032x pads it with leading zeros to 32
	 * hex digits, so a digest starting with byte 0x0a keeps its "0a".
	 */
	static String md5(String text) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, d));
	}

	/**
	 * The totals add up as follows: b.txt and a.txt in b.md5 are identical (2), while sub, bad.txt
	 * and missing.txt differ (3); the hidden a.txt in a.md5 is counted in neither.
	 */
	String report(File d) {
		return "directory to verify = " + d + "\n\nb.md5 -->\nb.txt... OK\nsub... --> IO error\n"
				+ "a.txt... OK\n\na.md5 -->\n" + A_LIST
				+ "\n2 MD5 checksums are identical\n3 MD5 checksums differ\n";
	}

	/** Starts java -jar on jar and returns its standard output once the program has ended. */
	String run(File jar, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// Uses the java binary of the JVM running the tests, so the child process runs on the same
		// Java.
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-jar");
		cmd.add(jar.getPath());
		for (String a : args)
			cmd.add(a);
		// Standard output goes to a file rather than a pipe, so the child never stalls on a full
		// pipe that nobody reads.
		File out = tmp.newFile();
		Process p = new ProcessBuilder(cmd).redirectOutput(out)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Waits at most 30 seconds; destroyForcibly then stops a process that hangs, before the
		// assertion below can fail and leave it running.
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue("the program ends by itself", ended);
		assertEquals(0, p.exitValue());
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	/**
	 * A path relative to the working directory, so the jar must be built before these tests run.
	 */
	static final File JAR = new File("target/MD5Verify.jar");

	/**
	 * Walks depth-first in component order, so get(0) and get(1) in the tests pick the first
	 * matches in layout order.
	 */
	static List<Component> find(Container c, Class<?> type) {
		List<Component> found = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(child);
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * Takes the last frame returned by Frame.getFrames as the one MD5Verify just showed; the cast
	 * fails if it is some other kind of frame.
	 */
	static JFrame shownFrame() {
		Frame[] frames = Frame.getFrames();
		JFrame f = (JFrame) frames[frames.length - 1];
		assertTrue(f.isVisible());
		return f;
	}

	@Test
	public void verifiesFolderInWindow() throws Exception {
		MD5Verify.main(new String[] { dir.getPath() });
		JFrame f = shownFrame();
		try {
			assertEquals("MD5Verify", f.getTitle());
			assertEquals(640, f.getWidth());
			assertEquals(480, f.getHeight());
			JTextArea text = (JTextArea) find(f.getContentPane(), JTextArea.class).get(0);
			assertEquals(report(dir), text.getText());
			List<Component> labels = find(f.getContentPane(), JLabel.class);
			assertEquals("    2 files seem to be OK", ((JLabel) labels.get(0)).getText());
			assertEquals("    3 files differ", ((JLabel) labels.get(1)).getText());
		} finally {
			f.dispose();
		}
	}

	@Test
	public void aboutShowsVersionCopyrightAndHome() throws Exception {
		MD5Verify.main(new String[] { tmp.newFolder("empty").getPath() });
		JFrame f = shownFrame();
		try {
			JMenuBar bar = f.getJMenuBar();
			assertEquals("Help", bar.getMenu(1).getText());
			// The click is queued on the event thread, so this thread keeps going and can poll for
			// the dialog even if showing it blocks.
			SwingUtilities.invokeLater(() -> bar.getMenu(1).getItem(0).doClick());
			String about = null;
			// Polls every 100 ms, up to 100 times (about 10 seconds), until a visible dialog
			// appears.
			for (int i = 0; about == null && i < 100; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isVisible()) {
						about = ((JLabel) find((JDialog) w, JLabel.class).get(0)).getText();
						// Disposing the dialog closes it, so the queued click can finish.
						w.dispose();
					}
			}
			assertTrue(about, about.contains("MD5Verify 20030429<br>Copyright (C) 2003 Alex Example<br>"
					+ "<a href=\"http://author.example\">http://author.example</a>"));
		} finally {
			f.dispose();
		}
	}

	@Test
	public void verifiesFolderOnStdout() throws Exception {
		assertEquals(BANNER + report(dir), run(JAR, "--stdout", dir.getPath()));
	}

	@Test
	public void verifiesOneListFile() throws Exception {
		assertEquals(BANNER + A_LIST.replace("hidden version - cannot verify", "OK"),
				run(JAR, "--stdout", new File(dir, "a.md5").getPath()));
	}

	@Test
	public void verifiesFolderOfItsJar() throws Exception {
		// A folder name with a space and plus signs checks that the jar finds its own folder from
		// such a path.
		File own = tmp.newFolder("own c++");
		Files.copy(JAR.toPath(), new File(own, "MD5Verify.jar").toPath());
		write(own, "own.md5", md5("beta") + "  b.txt\n");
		write(own, "b.txt", "beta");
		// With no path argument, the program verifies the folder holding its jar; the jar is in no
		// list, so it is not reported.
		assertEquals(BANNER + "directory to verify = " + own + "\n\nown.md5 -->\nb.txt... OK\n\n"
				+ "1 MD5 checksums are identical\n0 MD5 checksums differ\n",
				run(new File(own, "MD5Verify.jar"), "--stdout"));
	}

	/* Totals run over both paths; a.txt, met in b.md5, is hidden, and e.txt even in its own list. */
	@Test
	public void verifiesSeveralPathsInOneRun() throws Exception {
		File e = tmp.newFolder("e");
		write(e, "e.txt", "epsilon");
		write(e, "e.md5", md5("epsilon") + "  e.txt\n" + md5("alpha") + "  a.txt\n" + md5("x") + "  e.txt\n");
		// A list file given by path prints neither a folder header nor a list header. The second
		// e.txt entry is hidden despite its wrong sum and is counted in neither total, so the
		// totals are 3 identical (b.txt, a.txt, e.txt) and 1 differ (sub).
		assertEquals(BANNER + "b.txt... OK\nsub... --> IO error\na.txt... OK\n"
				+ "directory to verify = " + e + "\n\ne.md5 -->\ne.txt... OK\n"
				+ "a.txt... hidden version - cannot verify\ne.txt... hidden version - cannot verify\n\n"
				+ "3 MD5 checksums are identical\n1 MD5 checksums differ\n",
				run(JAR, "--stdout", new File(dir, "b.md5").getPath(), e.getPath()));
	}
}
