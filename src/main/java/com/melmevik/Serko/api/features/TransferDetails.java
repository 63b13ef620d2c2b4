/*
 * Transfer-details flag pair with a nested flag pair for changing the transfer.
 */
package com.melmevik.Serko.api.features;

public class TransferDetails extends IsFeatureAndPaywalled {

    public IsFeatureAndPaywalled changeTransfer;

}
