// Stand-in for the AdColony ads SDK: the options of one ad request.
package com.adcolony.sdk;

public class AdColonyAdOptions {
    boolean confirmationDialog;
    boolean resultsDialog;

    public AdColonyAdOptions enableConfirmationDialog(boolean enable) {
        confirmationDialog = enable;
        return this;
    }

    public AdColonyAdOptions enableResultsDialog(boolean enable) {
        resultsDialog = enable;
        return this;
    }
}
