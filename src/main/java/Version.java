/**
 * Constant product, release and author strings, shown in the --stdout banner and the About dialog.
 */
class Version {
	public final static String product = "MD5Verify";
	public final static String version = "20030429";
	public final static String copyright = "Copyright (C) 2003 Alex Example";
	public final static String author = "Alex Example";
	public final static String eMail = "author@mail.example";
	public final static String authorHome = "http://author.example";
	public final static String projectHome = "http://author.example/webCDwriter/";
}
