/*
 * Shows the online service as a description fetched from the server and a list of products the
 * user can buy, either embedded in an activity or as a dialog. onCreate gets the shared
 * TrackManager. Then onCreateView (embedded) or onCreateDialog (dialog) inflates fragment_service
 * and binds the same three views. onResume fills them: a Volley request sets the description text,
 * and a billing inventory query adds one row per product through addSku. A row's button runs
 * startPurchase, which waits for a session check, launches the purchase flow and hands a
 * successful purchase to TrackManager.registerPurchase.
 */
package com.rallalix.gpstrk;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.inapp.billing.iab.util.BillingHelper;
import com.inapp.billing.iab.util.BillingInventory;
import com.inapp.billing.iab.util.BillingPurchase;
import com.inapp.billing.iab.util.BillingResult;
import com.inapp.billing.iab.util.SkuDetails;
import com.rallalix.gpstrkmini_android.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ServiceFragment extends DialogFragment {

    /**
     * Set in onCreate and dereferenced by onCreateDialog, onResume and startPurchase, which all
     * run after it.
     */
    TrackManager app;
    /**
     * These three views are assigned by whichever of onCreateView or onCreateDialog builds the
     * content; onResume writes into descriptionView and itemsContainer.
     */
    TextView descriptionView;
    Button gotoInfoButton;
    LinearLayout itemsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackUtils.noOp();
        // when shown as a dialog, the content view is built in onCreateDialog
        if ( getShowsDialog() ) {
            // Fragment's default onCreateView returns null, so in dialog mode all content comes
            // from the view built in onCreateDialog.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_service, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        descriptionView = (TextView) v.findViewById(R.id.descriptionTxt);
        gotoInfoButton = (Button) v.findViewById(R.id.gotoInfoBtn);
        itemsContainer = (LinearLayout) v.findViewById(R.id.itemsContainer);
        // The host is cast to AppCompatActivity, and only in embedded mode does this toolbar
        // become the activity's action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        int buttonColor = getResources().getColor(R.color.accentColor5);
        // A single entry with an empty state set matches every state, so the button keeps the
        // accentColor5 tint when pressed or disabled too.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[] {
                        buttonColor
                }
        );
        ((AppCompatButton) gotoInfoButton).setSupportBackgroundTintList(colorStateList);

        gotoInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebsite();
            }
        });
        return v;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        // Must run before the view and resume callbacks, since they use app without a null check.
        app = TrackManager.initInstance( getActivity().getApplicationContext() );
    }

    /**
     * Inflates an item_product row that shows the product title and its formatted price, then
     * appends it with addView. Rows therefore appear in call order, and onResume calls this for
     * the one-month product before the one-year product.
     */
    void addSku( final SkuDetails aSku ) {
        TrackUtils.discardMessage( String.format( "addSKU %s", aSku ) );
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate( R.layout.item_product, itemsContainer, false );
        TextView nameText = (TextView) v.findViewById( R.id.nameTxt );
        Button purchaseButton = (Button) v.findViewById( R.id.priceBtn );
        nameText.setText( aSku.getTitle() );
        purchaseButton.setText( aSku.getPrice() );
        purchaseButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // aSku is captured per row, so each button buys the SKU shown beside it.
                        startPurchase( aSku.getSku() );
                    }
                }
        );
        itemsContainer.addView( v );
    }

    /**
     * Purchasing starts only after TrackUtils.checkSession reports completion. The developer
     * payload is the stored "ServerUserName" preference, and it is null if that preference was
     * never saved.
     */
    void startPurchase( final CharSequence aSkuId ){
        TrackUtils.checkSession(getActivity(), new TrackUtils.Callback() {
            @Override
            public void onComplete() {
                // The session check completes asynchronously, and by then the fragment may be
                // detached, so getActivity() can be null.
                if(getActivity() == null) {
                    TrackUtils.logError("ServiceActivity is gone.");
                    return;
                }
                String developerPayload = app.prefs.getString("ServerUserName", null);
                // 10001 is the request code passed to the billing helper for this purchase flow.
                app.billingHelper.launchPurchaseFlow(getActivity(), aSkuId.toString(), 10001, new BillingHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(BillingResult result, BillingPurchase info) {
                        TrackUtils.discardMessage(String.format("onIabPurchaseFinished %s %s", result, info));
                        if (getActivity() == null) {
                            TrackUtils.logError("ServiceActivity is gone.");
                            return;
                        }
                        if (result.isFailure()) {
                            // A -1005 response is logged as a cancellation and shows no toast; any
                            // other failure also shows FailedToPurchase followed by the result
                            // text.
                            if (result.getResponse() == -1005) {
                                TrackUtils.logError(String.format("User cancelled purchasing. %s", result));
                            } else {
                                TrackUtils.logError(String.format("Error purchasing %s", result.toString()));
                                TrackUtils.showToast(getString(R.string.FailedToPurchase) + result.toString());
                            }
                            return;
                        }
                        // Only successful results reach registerPurchase.
                        app.registerPurchase( info );
                    }
                }, developerPayload);
            }
        });
   }

    void openWebsite() {
        // The Chrome package is tried first; if it is not installed, startActivity throws
        // ActivityNotFoundException and the intent is retried with no package so the system picks
        // a handler.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/gpstrknet"));
        intent.setPackage("com.android.chrome");
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent.setPackage(null);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_service, null);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        descriptionView = (TextView) v.findViewById(R.id.descriptionTxt);
        gotoInfoButton = (Button) v.findViewById(R.id.gotoInfoBtn);
        itemsContainer = (LinearLayout) v.findViewById(R.id.itemsContainer);
        toolbar.setTitle(R.string.GPSTrkNet);
        // app.appContext is available here because DialogFragment calls onCreate before
        // onCreateDialog.
        toolbar.setBackgroundColor( ContextCompat.getColor( app.appContext, R.color.dialogToolbarColor ) );
        toolbar.setNavigationIcon( new IconDrawable(getActivity(), MaterialIcons.md_close)
                        .actionBarSize()
                        .colorRes(android.R.color.white)
        );
        // The close icon is the toolbar's navigation button, and it dismisses the dialog.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     TrackUtils.noOp();
                                                     dismiss();
                                                 }
                                             }
        );
        int buttonColor = getResources().getColor(R.color.accentColor5);
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[] {
                        buttonColor
                }
        );
        ((AppCompatButton) gotoInfoButton).setSupportBackgroundTintList(colorStateList);

        gotoInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebsite();
            }
        });

        // The dialog carries only the custom view, with no builder buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setView( v );

        return builder.create();
    }

    /**
     * Runs on every resume, so the description is fetched again and the product list is rebuilt
     * each time the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        String url = TrackUtils.baseUrl() + "/products/description";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response ) {
                    // Volley may deliver the response after the fragment is detached; without an
                    // activity the view is left untouched.
                    if( getActivity() != null ) {
                        String txt = response.optString("text");
                        descriptionView.setText(txt);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if( getActivity() != null ) {
                        // Any network or parse error falls back to the bundled SERVICE_DESCRIPTION
                        // text.
                        descriptionView.setText( R.string.SERVICE_DESCRIPTION );
                    }
                }
            }
        ) {
            // Sends only the device language code, for example "en" for an en_US locale, so the
            // server can return localized text.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                return headers;
            }
        };
        app.requestQueue.add( request );

        // The flag lives on the shared TrackManager, so only one inventory query runs at a time.
        // If a query is already pending, the current rows are kept and no new query starts. The
        // container is cleared first so repeated resumes do not add duplicate rows.
        if( app.billingSupported && !app.inventoryQueryInProgress ){
            // clear the products views
            itemsContainer.removeAllViews();

            // The SKU ids come from string resources, and the same resources are used to look up
            // the results below.
            final List<String> moreSkus = new ArrayList<>();
            moreSkus.add( getString(R.string.SKU_1Month) );
            moreSkus.add( getString( R.string.SKU_1Year) );
            app.inventoryQueryInProgress = true;
            app.billingHelper.queryInventoryAsync( true, moreSkus, new BillingHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
                    TrackUtils.discardMessage( String.format( "onQueryInventoryFinished %s %s", result, inventory ) );
                    // The flag is cleared before the detached check, so a later onResume can query
                    // again even if this fragment is gone.
                    app.inventoryQueryInProgress = false;
                    if ( getActivity() == null ){
                        TrackUtils.logError( "ServiceActivity is gone." );
                        return;
                    }
                    // Is it a failure?
                    if ( result.isFailure()) {
                        // On failure only a toast is shown, and the product list stays empty.
                        TrackUtils.showToast( getString( R.string.FailedQueryingToGooglePlay )  );
                        return;
                    }
                    // add a product row for each SKU that was found
                    SkuDetails sku1m =  inventory.getSkuDetails( getString( R.string.SKU_1Month ) );
                    if ( sku1m != null ){
                        addSku( sku1m );
                    }
                    SkuDetails sku1y = inventory.getSkuDetails( getString( R.string.SKU_1Year ) );
                    if ( sku1y != null ) {
                        addSku( sku1y );
                    }
                }
            } );
        }

    }

}
