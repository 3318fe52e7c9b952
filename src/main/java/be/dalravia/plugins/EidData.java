/*
 * Carries one eID read's result between its steps. create returns an instance with every field
 * null, and each getter answers null until its setter has run.
 */
package be.dalravia.plugins;

import be.ralrilix.zsbleidlib.beid.Address;
import be.ralrilix.zsbleidlib.beid.Identity;

/**
 * What one readEid gathers: its outcome ("OK" or "NOK"), the identity and the address.
 */
public class EidData {
    private String error;
    private Identity identity;
    private Address address;

    public static EidData create() {
        return new EidData();
    }

    public void setError(String error) {
        this.error = error;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
