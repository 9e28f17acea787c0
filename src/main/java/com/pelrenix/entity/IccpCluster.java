/*
 * Holds one pool entry: a node name paired with its ESL client, which may be null when the
 * connection failed and is then dropped by getCluster.
 */
package com.pelrenix.entity;

import org.freeswitch.esl.client.inbound.Client;

public class IccpCluster {
    public String fsname;
    public Client iccpclient;

    public String getFsname() {
        return fsname;
    }

    public void setFsname(String fsname) {
        this.fsname = fsname;
    }

    public Client getIccpclient() {
        return iccpclient;
    }

    public void setIccpclient(Client iccpclient) {
        this.iccpclient = iccpclient;
    }
}
