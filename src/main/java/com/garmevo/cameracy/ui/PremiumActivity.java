/*
 * Shows the premium offer and drives the purchase. The button hands the product id to the
 * BillingProcessor. The billing screen's result comes back through onActivityResult into
 * handleActivityResult, and the processor then calls one of the handler methods below. A purchase
 * here only thanks the user; the purchase itself is read later through isPurchased, as
 * DownloadFile does.
 */
package com.garmevo.cameracy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.garmevo.cameracy.R;
import com.garmevo.cameracy.util.Utilities;

/**
 * Offers the premium purchase (Utilities.PRODUCT_ID) through BillingProcessor. Only the billing
 * service can grant it.
 */
public class PremiumActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    private BillingProcessor billingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The activity is its own IBillingHandler, so billing callbacks arrive in the methods
        // below.
        billingProcessor = new BillingProcessor(this, Utilities.LICENSE_KEY, Utilities.MERCHANT_ID, this);
        findViewById(R.id.buyPremium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingProcessor.purchase(PremiumActivity.this, Utilities.PRODUCT_ID);
            }
        });
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only shows a thank-you toast; nothing is stored here.
        Toast.makeText(this, R.string.premium_thanks, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Every billing error code gets the same toast.
        Toast.makeText(this, R.string.premium_unavailable, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor sees the result first, so it can finish a purchase started by purchase()
        // and report through onProductPurchased or onBillingError.
        billingProcessor.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (billingProcessor != null) {
            // Unbinds from the billing service when the screen goes away.
            billingProcessor.release();
        }
        super.onDestroy();
    }
}
