/*
 * Implements Volley's RetryPolicy: each failed attempt reported through retry raises the retry
 * count and grows the timeout, and the error is rethrown once the count passes the retry limit.
 * The no-argument constructor gives a 2500 ms first timeout, one retry and a multiplier of 1.
 */
package unnamed;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

public class BackoffRetryPolicy implements RetryPolicy {
	/** The current timeout in milliseconds. */
    private int currentTimeout;
    
    /** The current retry count. */
    private int retryCount;

    /** The multiplier by which the timeout value is increased at each retry. */
    private final float backoffMultiplier;
    
    /**
     * Retries allowed after the first attempt; with zero, the very first retry call already
     * throws.
     */
    private final int maxRetries;

    /** The default timeout in milliseconds */
    public static final int DEFAULT_TIMEOUT_MS = 2500;

    /** The default number of retries */
    public static final int DEFAULT_MAX_RETRIES = 1;

    /** The default backoff multiplier */
    public static final float DEFAULT_BACKOFF_MULTIPLIER = 1f;
	
	public BackoffRetryPolicy()
	{
		this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULTIPLIER);
	}

	/**
     * Constructs a new retry policy.
     * @param initialTimeoutMs The initial timeout for the policy.
     * @param maxNumRetries The maximum number of retries.
     * @param backoffMultiplier Backoff multiplier for the policy.
     */
    public BackoffRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier)
    {
        currentTimeout = initialTimeoutMs;
        maxRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }
    
	@Override
	public int getCurrentTimeout() {
		return currentTimeout;
	}

	@Override
	public int getCurrentRetryCount() {
		return retryCount;
	}

	/**
     * Returns the backoff multiplier for the policy.
     */
    public float getBackoffMultiplier() {
        return backoffMultiplier;
    }

	@Override
	public void retry(VolleyError error) throws VolleyError {
		retryCount++;
		// The timeout grows by the multiplier times itself, so with the defaults 2500 ms becomes
		// 5000 ms on the first retry; the compound assignment narrows the float result back to
		// int.
		currentTimeout += currentTimeout * backoffMultiplier;
		// With the default limit of 1, the first retry leaves the count at 1 and is allowed, while
		// the second makes it 2 and rethrows the error.
		if (!hasAttemptRemaining())
		{
			throw error;
		}

	}

	/**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected boolean hasAttemptRemaining() {
        return retryCount <= maxRetries;
    }
}
