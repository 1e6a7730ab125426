// Stand-in for the MSA (MIIT mdid) SDK's id supplier handed to IIdentifierListener.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();

    boolean isLimited();
}
