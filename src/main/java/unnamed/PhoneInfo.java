/*
 * Device identifiers. The no-argument constructor reads the Android id, IMEI, SIM number and MAC
 * address through ScreenUtils, and the four-argument one stores them as given.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

/**
 * 手机物理信息
 */
public class PhoneInfo {
    public PhoneInfo(String androidId, String imei, String simNumber, String macAddr) {
        this.androidId = androidId;
        this.imei = imei;
        this.simNumber = simNumber;
        this.macAddr = macAddr;
    }

    public PhoneInfo() {
        // The global application context must already exist here, since each of the four lookups
        // uses it.
        this(ScreenUtils.getAndroidId(LeshangxueApplication.getGlobalContext()),
                ScreenUtils.getImei(LeshangxueApplication.getGlobalContext()),
                ScreenUtils.getSimNumber(LeshangxueApplication.getGlobalContext()),
                ScreenUtils.getMacAddress(LeshangxueApplication.getGlobalContext()));
    }

    public String androidId;
    public String imei;
    public String simNumber;
    public String macAddr;
}
