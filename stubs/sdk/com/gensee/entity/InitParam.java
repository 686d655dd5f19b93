// Stand-in for the Gensee SDK join parameters (vendor SDK, not served).
package com.gensee.entity;

import com.gensee.common.ServiceType;

public class InitParam {
    String domain;
    String number;
    String loginAccount;
    String loginPwd;
    String joinPwd;
    String nickName;
    String k;
    String liveId;
    String vodPwd;
    ServiceType serviceType;
    long userId;

    public void setDomain(String domain) { this.domain = domain; }
    public void setNumber(String number) { this.number = number; }
    public void setLoginAccount(String loginAccount) { this.loginAccount = loginAccount; }
    public void setLoginPwd(String loginPwd) { this.loginPwd = loginPwd; }
    public void setJoinPwd(String joinPwd) { this.joinPwd = joinPwd; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public void setK(String k) { this.k = k; }
    public void setLiveId(String liveId) { this.liveId = liveId; }
    public void setVodPwd(String vodPwd) { this.vodPwd = vodPwd; }
    public void setServiceType(ServiceType serviceType) { this.serviceType = serviceType; }
    public void setUserId(long userId) { this.userId = userId; }

    public String getDomain() { return domain; }
    public String getNumber() { return number; }
    public String getLiveId() { return liveId; }
    public String getNickName() { return nickName; }
    public ServiceType getServiceType() { return serviceType; }
    public long getUserId() { return userId; }
}
