/*
 * Picks Windows when os.name starts with "win", ignoring case; otherwise Linux.
 */
package unnamed;

public class OsDetector {

    public static OsType detect() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("win") ? OsType.Windows : OsType.Linux;
    }
}
