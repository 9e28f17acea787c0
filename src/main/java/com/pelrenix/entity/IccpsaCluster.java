/*
 * Wraps one address string as an entry of the pool's second list.
 */
package com.pelrenix.entity;

public class IccpsaCluster {

    public  String saip;

    public String getSaip() {
        return saip;
    }

    public void setSaip(String saip) {
        this.saip = saip;
    }

}
