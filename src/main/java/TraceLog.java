/**
 * Writes tagged trace lines to standard output; exception stack traces go to standard error after
 * the same tag.
 */
public final class TraceLog {
	public static void printTrace(String message) {
		System.out.print("Trace > ");
		System.out.println(message);
	}

	public static void printException(Exception exception) {
		System.err.print("Trace > ");
		exception.getMessage();
		exception.printStackTrace();
	}

	public static void printErrorTrace(Exception exception) {
		System.err.print("Trace > ");
		exception.printStackTrace();
	}
}
