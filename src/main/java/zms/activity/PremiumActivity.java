/*
 * Shows a four-page premium feature pager with dot indicators and sells plans through
 * BillingManager. onCreate creates the billing manager, which calls back with
 * onBillingClientSetupFinished; that loads the SKU list into skus. onClick logs which page was
 * showing and offers those SKUs in a dialog. A chosen SKU starts the purchase flow.
 * onPurchasesUpdated moves to AboutActivity when a purchase is recent.
 */
package zms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.fenremex.msecurity.R;
import com.fenremex.security.Application;
import com.fenremex.security.ui.activity.AboutActivity;

import common.billing.BillingManager;
import common.billing.adapter.SkuListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PremiumActivity extends FragmentActivity implements BillingManager.BillingUpdatesListener {
    private BillingManager billingManager;
    private ViewPager pager;
    private LinearLayout dotsContainer;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void b(int position) {
            updateDots(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void a(int value) {

        }
    };


    /**
     * Starts empty and is replaced only by a successful SKU query. Until then, the plan dialog
     * shows the connection error message.
     */
    private List<SkuDetails> skus = new ArrayList<>();

    /**
     * Rebuilds the four dots from scratch on each call, clearing the old container first. The dot
     * at currentPage uses the selected drawable. For example, currentPage 2 highlights the third
     * dot.
     */
    private void updateDots(int currentPage) {
        if (dotsContainer != null) {
            dotsContainer.removeAllViews();
        }

        dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);

        if (dotsContainer == null) {
            return;
        }

        ImageView[] imgDots = new ImageView[4];

        for (int i = 0; i < 4; i++) {
            imgDots[i] = new ImageView(this);
            imgDots[i].setImageDrawable((currentPage == i ? ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_selected, null) : ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_unselected, null)));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 10, 0);
            dotsContainer.addView(imgDots[i], params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter is created for four pages, which matches the four dots and the four page
        // names in onClick.
        PremiumPagerAdapter pagerAdapter = new PremiumPagerAdapter(getSupportFragmentManager(), 1, 4);
        pager.setAdapter(pagerAdapter);
        updateDots(0);
        pager.addOnPageChangeListener(pageChangeListener);

        billingManager = new BillingManager(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingManager != null)
            billingManager.destroy();
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Calendar time = Calendar.getInstance();
        // Only purchases made within the last minute count, so older purchases reported again do
        // not reopen AboutActivity. For example, a purchase 30 seconds old is later than now minus
        // 60 seconds, so it qualifies.
        long diff = time.getTimeInMillis() - TimeUnit.MINUTES.toMillis(1);
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseTime() > diff) {
                startActivity(new Intent(this, AboutActivity.class));
                this.finish();
            }
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
        billingManager.querySkuDetails((billingResult, skus) -> {
            // Only a result code of 0 replaces skus. Any other code keeps the previous list.
            if (billingResult.getResponseCode() == 0) {
                PremiumActivity.this.skus = skus;
            }
        });
    }

    public void onClick(View view) {
        // Does nothing until billing exists and is not in the disconnected state.
        if (billingManager == null || billingManager.getConnectionState() == (billingManager.getDisconnectedState())) {
            return;
        }

        String pageName = "Unknown";

        // Page indexes 0 to 3 map to feature names for analytics; any other index stays "Unknown".
        switch (pager.getCurrentItem()) {
            case 0:
                pageName = "RealTimeProtection";
                break;
            case 1:
                pageName = "AntiKeylogger";
                break;
            case 2:
                pageName = "AutomaticUpdates";
                break;
            case 3:
                pageName = "24/7Support";
                break;
        }

        Bundle params = new Bundle();

        params.putString("PageName", pageName);

        Application.logEventWithBundle("Premium", "Buy", params);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_plan));
        BaseAdapter skuDialogListItems = new SkuListAdapter(this, skus);
        if (skuDialogListItems.isEmpty()) {
            builder.setMessage(getString(R.string.billing_connection_error));
        } else {
            // The tapped row position indexes skus directly, so the adapter's rows must follow the
            // order of skus.
            builder.setAdapter(skuDialogListItems, (dialog, which) -> billingManager.initiatePurchaseFlow(skus.get(which)));
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
