/*
 * The only two platforms that OsDetector.detect can return.
 */
package unnamed;

public enum OsType {
    Windows, Linux
}
