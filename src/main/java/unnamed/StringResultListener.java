/*
 * Callback contract with one method, receiving one string value per call.
 */
package unnamed;

/**
 * Receives one string result, such as the local path of loaded audio.
 */
public interface StringResultListener {
    void onStringResult(String result);
}
