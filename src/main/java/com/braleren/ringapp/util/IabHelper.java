/*
 * Runs an in-app purchase: startSetup marks the helper ready, then launchPurchaseFlow starts
 * PurchaseActivity and stores the request code and listener. handleActivityResult uses that stored
 * state to turn the reply into an IabResult and a Purchase, checking an RSA signature against the
 * Base64 public key.
 */
package com.braleren.ringapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PurchaseActivity;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Talks to the billing service: sets up, launches a purchase and verifies its answer
 * with the app's public key.
 */
public class IabHelper {
    public static final int USER_CANCELLED = -1005;
    public static final int VERIFICATION_FAILED = -1003;

    public interface OnIabSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final String publicKey;
    private boolean setupDone;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    private IabHelper(String publicKey) {
        this.publicKey = publicKey;
    }

    public static IabHelper create(Context context, String publicKey) {
        return new IabHelper(publicKey);
    }

    /**
     * Completes at once and calls the listener synchronously with response 0. It must run first,
     * or launchPurchaseFlow throws.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        listener.onSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't launch a purchase.");
        }
        this.requestCode = requestCode;
        purchaseListener = listener;
        activity.startActivityForResult(new Intent(activity, PurchaseActivity.class)
                .putExtra("sku", sku), requestCode);
    }

    /**
     * @return true if the result was the answer to a purchase launched by this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, before any launch, and after dispose.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        Purchase purchase = null;
        IabResult result;
        // A missing extra counts as 0, so only an explicit non-zero code is reported as a failure.
        // For example, RESULT_OK with code 7 gives IabResult(7, "Problem purchasing item.").
        int response = data == null ? 0 : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(USER_CANCELLED, "User canceled.");
        } else if (response != 0) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                // The purchase is parsed before verifying, so a bad signature still passes it to
                // the listener, while a parse error leaves it null.
                purchase = new Purchase(purchaseData);
                result = verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))
                        ? new IabResult(0, "Success.")
                        : new IabResult(VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku());
            } catch (Exception e) {
                result = new IabResult(VERIFICATION_FAILED, "Failed to parse purchase data.");
            }
        }
        // The listener is kept after this call, so a later result with the same request code is
        // handled again.
        purchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Any exception while decoding the key or signature, or while verifying, makes this return
     * false instead of throwing.
     */
    private boolean verify(String purchaseData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // The bytes come from the default charset and must match the bytes the signature
            // covers.
            verifier.update(purchaseData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * After this, startSetup must run again before another launch.
     */
    public void dispose() {
        setupDone = false;
        purchaseListener = null;
    }
}
