/*
 * Callback that receives a finished asynchronous result as a single Object.
 */
package ee.jalbenia.laomees;

public interface AsyncListener {
    public void valmis(Object o);
}
