/*
 * Tests the terms-then-purchase path and the purchase screen's texts and errors, through
 * BillingClientImpl's static lists. ownedPurchases is the purchase history the billing client
 * reports, and nextFlowPurchases is what the next purchase flow returns. purchaseScreen opens the
 * purchase screen directly with no permissions and waits for its button text. Only then does a
 * test queue a purchase and press the button.
 */
package jp.co.telvezo.aicfm;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.aicfm.activity.PurchaseActivity;
import jp.co.telvezo.aicfm.activity.TermsOfUseAgreeActivity;
import jp.co.telvezo.aicfm.activity.TutorialBaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PurchaseTest extends AppTest {
    /**
     * The price the billing client reports, which the screen puts into its texts.
     */
    private static final String PRICE = BillingClientImpl.STORE_PRICE;

    private AppDriver purchaseScreen() {
        AppDriver app = new AppDriver(java.util.Collections.emptySet());
        app.launch(new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class));
        // The button stays empty until the billing answer arrives, so pressing it earlier would
        // test nothing.
        assertTrue(app.runUntil(() -> button(app).getText().length() > 0, 3000));
        return app;
    }

    private static Button button(AppDriver app) {
        return app.current().findViewById(R.id.btn_purchase);
    }

    @Test
    public void termsThenPaidPurchaseSavesTheTokenAgreesAndOpensTheTutorial() {
        AppDriver app = launch("android.permission.READ_PHONE_STATE");
        awaitScreen(app, TermsOfUseAgreeActivity.class);
        Button agree = app.current().findViewById(R.id.btn_agree);
        // The agree button stays disabled until the checkbox is ticked.
        assertFalse(agree.isEnabled());
        ((CheckBox) app.current().findViewById(R.id.agree_checkbox)).setChecked(true);
        agree.performClick();
        awaitScreen(app, PurchaseActivity.class);
        // With no purchase history the button offers the trial, and the detail text carries the
        // price.
        assertTrue(app.runUntil(() -> button(app).getText().equals(string(R.string.purchase_purchase_trial_button)), 3000));
        assertEquals(string(R.string.purchase_description_detail, PRICE),
                ((TextView) app.current().findViewById(R.id.description_detail)).getText().toString());

        BillingClientImpl.nextFlowPurchases.add(purchase);
        button(app).performClick();
        awaitScreen(app, TutorialBaseActivity.class);
        // Version 1 shows the agreement was sent to the server after the purchase produced a
        // token.
        assertEquals(1, server.account(token()).agreedTermsVersion());
    }

    @Test
    public void earlierPurchaseHistoryShowsTheSecondTimeTexts() {
        BillingClientImpl.ownedPurchases.add(purchase);
        AppDriver app = purchaseScreen();
        // An earlier purchase turns the button into the priced one and switches to the second-time
        // detail text.
        assertTrue(app.runUntil(() -> button(app).getText().equals(string(R.string.purchase_purchase_button, PRICE)), 3000));
        assertEquals(string(R.string.purchase_description_second_detail),
                ((TextView) app.current().findViewById(R.id.description_detail)).getText().toString());
    }

    @Test
    public void refusedReceiptShowsItsErrorCode() {
        AppDriver app = purchaseScreen();
        // The empty signature makes the server refuse the receipt, so the dialog shows code 1602
        // and no token is stored.
        BillingClientImpl.nextFlowPurchases.add(new Purchase(purchase.getOriginalJson(), ""));
        button(app).performClick();
        awaitDialog(app, string(R.string.purchase_err_other, "1602"));
        assertEquals("", token());
    }

    @Test
    public void networkFailureOffersARetryThatSendsTheReceiptAgain() {
        AppDriver app = purchaseScreen();
        // The server is stopped only after the screen has loaded, so only sending the receipt
        // fails. It is restarted before the retry, which must send the receipt again to reach the
        // tutorial.
        server.stop();
        BillingClientImpl.nextFlowPurchases.add(purchase);
        button(app).performClick();
        awaitDialog(app, string(R.string.purchase_err_network));
        server = stub.api.ApiServer.start(18080);
        press(string(R.string.btn_common_retry));
        awaitScreen(app, TutorialBaseActivity.class);
    }
}
