// Stand-in for the Baidu location listener (vendor SDK, not served).
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
