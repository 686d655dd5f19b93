// Stand-in for the Gensee SDK service type (vendor SDK, not served).
package com.gensee.common;

public enum ServiceType {
    TRAINING
}
