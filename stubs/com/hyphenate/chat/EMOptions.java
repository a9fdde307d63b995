package com.hyphenate.chat;

/** Stand-in for the messaging SDK: the client's settings. */
public class EMOptions {
    /**
     * Push, DNS and server settings are only stored in this stub and nothing reads them; the SDK
     * uses them to connect.
     */
    private String miAppId;
    private String miAppKey;
    private boolean dnsConfig = true;
    private int imPort;
    private String imServer;
    private String restServer;
    private String dnsUrl;
    private boolean acceptInvitationAlways = true;
    private boolean autoAcceptGroupInvitation = true;
    private boolean requireAck = true;
    private boolean requireDeliveryAck;

    public void setMipushConfig(String appId, String appKey) {
        miAppId = appId;
        miAppKey = appKey;
    }

    public void enableDNSConfig(boolean enable) { dnsConfig = enable; }
    public void setImPort(int port) { imPort = port; }
    public void setIMServer(String server) { imServer = server; }
    public void setRestServer(String server) { restServer = server; }
    public void setDnsUrl(String url) { dnsUrl = url; }
    public void setAcceptInvitationAlways(boolean value) { acceptInvitationAlways = value; }
    public boolean getAcceptInvitationAlways() { return acceptInvitationAlways; }
    public void setAutoAcceptGroupInvitation(boolean value) { autoAcceptGroupInvitation = value; }
    public boolean isAutoAcceptGroupInvitation() { return autoAcceptGroupInvitation; }
    public void setRequireAck(boolean value) { requireAck = value; }
    public boolean getRequireAck() { return requireAck; }
    public void setRequireDeliveryAck(boolean value) { requireDeliveryAck = value; }
    public boolean getRequireDeliveryAck() { return requireDeliveryAck; }
}
