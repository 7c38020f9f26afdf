/*
 * Declares an empty class with no fields or methods.
 */
package ee.jalbenia.laomees;

public class FtpServer {
}
