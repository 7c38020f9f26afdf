/*
 * Error whose message base fragments show plainly, without error logging.
 */
package ee.jalbenia.laomees.common;

public class BusinessException extends Exception {
    public BusinessException(String s) {
        super(s);
    }
}
