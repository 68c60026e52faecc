/*
 * Follows a purchase from Home's upgrade view to PurchaseWebViewActivity, whose WebView loads the
 * store page from the API address. The test first checks the page's JavaScript prompt: it becomes
 * a MaterialDialog whose input starts with the page's default text, and whose positive button
 * returns the edited text through the JsPromptResult. It then reads the product id and the second
 * argument from the page source and sets BillingClient.testHookPurchaseJson so billing reports a
 * purchase of that product. Finally it calls the bridge's purchase method as the page's script
 * would. Success means the purchase toast appears and the page is reloaded exactly once. The
 * @After hook clears the static purchase JSON so it does not carry over into other tests.
 */
package com.lanrivio.streamon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.StandInSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 7: Home's upgrade opens the store page; the page buys through the bridge, PurchaseManager and billing. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noPurchase() {
        BillingClient.testHookPurchaseJson = null;
    }

    @Test
    public void storePageBuysThroughBillingAndTheServer() throws Exception {
        StandInServers.pointAppAt(app);
        StandInSession.signIn(app, "google", "buyer@example.com");
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.activity_main_upgrade).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(PurchaseWebViewActivity.class.getName(), store.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(PurchaseWebViewActivity.class, store).setup().get();
        // The WebView is taken as the first child of the content frame, so the activity is
        // expected to use it as its whole content view.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(StandInServers.apiUrl() + "/store/studio", url);
        // the page's prompt offers its default and answers what the user typed
        String[] answer = new String[1];
        // The receiver callback copies the prompt's string result into the array once the dialog
        // is confirmed, so it can be checked after the click.
        JsPromptResult prompt = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url, "Coupon?", "SPRING", prompt);
        // Lets pending work run so that the dialog exists before ShadowDialog is asked for it.
        StandInSession.idle();
        MaterialDialog asked = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText input = asked.getCustomView().findViewById(R.id.p_prompt_input);
        assertEquals("SPRING", input.getText().toString());
        input.setText("SPRING-10");
        asked.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("SPRING-10", answer[0]);
        // a tap on a product: what the page's script calls
        Matcher sku = Pattern.compile("JSInterface\\.purchase\\('([^']+)', '([^']*)'\\)")
                .matcher(new String(StandInSession.get(url), StandardCharsets.UTF_8));
        // Group 1 is the product id that is also put into the billing hook, and group 2 is the
        // second argument, which the regex allows to be empty.
        assertTrue(sku.find());
        Object bridge = shadowOf(webView).getJavascriptInterface("JSInterface");
        StandInSession.idle(); // billing connects and lists the products

        // Play answers a purchase only when the test says one was made.
        BillingClient.testHookPurchaseJson = "{\"productId\":\"" + sku.group(1) + "\",\"purchaseToken\":\"t-1\"}";
        StandInSession.pageCalls(bridge, "purchase", sku.group(1), sku.group(2));
        String done = app.getString(R.string.msg_success_purchase);
        StandInSession.waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one reload is expected after the successful purchase; a second reload would fail
        // this check.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
