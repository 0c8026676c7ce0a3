// Stand-in for the registration class that the forum's owner mails to registered users; this
// build has none. The class can never be initialised, so every use of value throws an Error
// (ExceptionInInitializerError the first time, NoClassDefFoundError after): the forum shows
// "(not registered)" and refuses uploads.
public class ForumNamer {

	public static final String value = unregistered();

	private static String unregistered() {
		throw new IllegalStateException("not registered to AnaBuilder's forum");
	}
}
