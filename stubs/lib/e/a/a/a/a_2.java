package e.a.a.a;

/**
 * Stand-in for an obfuscated number check (b(String): is it a number?). It accepts exactly the
 * strings that Integer.parseInt parses, signed ones too.
 */
public final class a_2 {
	private a_2() {
	}

	public static boolean b(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
