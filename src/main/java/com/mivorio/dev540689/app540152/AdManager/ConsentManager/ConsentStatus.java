/*
 * Callbacks that report consent results as status or error strings.
 */
package com.mivorio.dev540689.app540152.AdManager.ConsentManager;

public interface ConsentStatus {

    void ConsentSuccessfully(String status);
    void ConsentError(String error);
}
