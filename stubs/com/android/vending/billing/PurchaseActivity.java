// Stand-in for Google Play's purchase screen (the billing service is not rebuilt here).
// It answers unpaid; only a test's own call to setPaid(true) makes it answer paid, with a
// purchase that it cannot sign, as it holds no key of Google's.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    private static boolean paid;

    public static void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = new Intent();
        if (paid) {
            answer.putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA",
                            "{\"productId\":\"" + getIntent().getStringExtra("sku") + "\"}")
                    .putExtra("INAPP_DATA_SIGNATURE", "");
        } else {
            // BILLING_RESPONSE_RESULT_ERROR: nothing was paid
            answer.putExtra("RESPONSE_CODE", 6);
        }
        // Always RESULT_OK; Play answers RESULT_CANCELED when the user backs out.
        setResult(RESULT_OK, answer);
        finish();
    }
}
