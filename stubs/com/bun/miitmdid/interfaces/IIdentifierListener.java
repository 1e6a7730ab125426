// Stand-in for the MSA (MIIT mdid) SDK's listener that receives the ids.
package com.bun.miitmdid.interfaces;

@FunctionalInterface
public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
