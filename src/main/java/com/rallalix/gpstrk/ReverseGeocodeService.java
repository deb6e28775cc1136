package com.rallalix.gpstrk;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.rallalix.gpstrkmini_android.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * A background service to reverse geocode a location. The caller supplies the location and a result receiver
 * in the intent.
 *
 * Upon success, the address is sent to the receiver as a string in a Bundle under key "Result" with result code 0.
 * Upon failure, an error message is sent as a string under the same key with result code -1.
 */
public class ReverseGeocodeService extends IntentService
{
    public ReverseGeocodeService()
    {
        super("ReverseGeocodeService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // An error message, or the address on success; the "Result" key holds either.
        String resultText = "";
        List<Address> addresses = null;

        // Both extras are required. Neither is checked for null before use.
        Location location = intent.getParcelableExtra("Location");
        ResultReceiver resultReceiver = intent.getParcelableExtra("Receiver");

        // Errors could still arise from using the Geocoder (for example, if there is no connectivity).
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        int result = 0;

        try
        {
            // Asks for at most one result, and only the first address is used.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        }
        catch (IOException ioException)
        {
            // Probably a network problem.
            resultText = getString(R.string.NetworkNotAvailable);
        }
        catch (IllegalArgumentException illegalArgument)
        {
            // Invalid latitude or longitude.
            resultText = getString(R.string.InvalidParams);
        }

        // Load the address.
        if ((addresses == null) || (addresses.size() == 0))
        {
            // Either an exception was caught or the Geocoder found no address.
            if (resultText.isEmpty())
            {
                // An exception's message takes precedence over this one.
                resultText = getString(R.string.NoAddressFound);
            }

            result = -1;
        }
        else
        {
            // Assemble the address into a human readable string.
            Address address = addresses.get(0);

            String addressInfo = "";
            // Joins the non-null parts with single spaces; for example, parts "A", "B" and "12"
            // give "A B 12". If all three are null, the result is an empty string with code 0.
            if (address.getSubLocality() != null)
                addressInfo += ((addressInfo.length() > 0) ? " " : "") + address.getSubLocality();
            if (address.getThoroughfare() != null)
                addressInfo += ((addressInfo.length() > 0) ? " " : "") + address.getThoroughfare();
            if (address.getSubThoroughfare() != null)
                addressInfo += ((addressInfo.length() > 0) ? " " : "") + address.getSubThoroughfare();

            resultText = addressInfo;
        }

        Bundle bundle = new Bundle();

        bundle.putString("Result", resultText);

        // Code 0 means an address was found; -1 means failure.
        resultReceiver.send(result, bundle);
    }
}
