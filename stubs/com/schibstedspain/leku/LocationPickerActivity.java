// Replacement for Leku's LocationPickerActivity, which the registry does not serve (no map is drawn): starts at the
// device's last known location, lets the user edit latitude and longitude (or, with places enabled, search a place by
// name), shows the Geocoder's address for them, and returns "latitude", "longitude" and "location_address".
package com.schibstedspain.leku;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

public class LocationPickerActivity extends Activity {
    private EditText latitude;
    private EditText longitude;
    private TextView address;
    private int lookups; // only the newest lookup shows its address

    public static class Builder {
        private boolean zipCodeHidden;
        private boolean unnamedRoadHidden;
        private boolean placesEnabled;

        /** There is no map, so no satellite view. */
        public Builder withSatelliteViewHidden() {
            return this;
        }

        public Builder withZipCodeHidden() {
            zipCodeHidden = true;
            return this;
        }

        public Builder withUnnamedRoadHidden() {
            unnamedRoadHidden = true;
            return this;
        }

        /** Adds a place search (by the Geocoder). */
        public Builder withGooglePlacesEnabled() {
            placesEnabled = true;
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, LocationPickerActivity.class).putExtra("zip_hidden", zipCodeHidden)
                    .putExtra("unnamed_hidden", unnamedRoadHidden).putExtra("places", placesEnabled);
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        if (getIntent().getBooleanExtra("places", false)) {
            EditText search = new EditText(this);
            search.setSingleLine();
            search.setHint("\uD83D\uDD0D");
            search.setOnEditorActionListener((v, action, event) -> {
                search(v.getText().toString());
                return true;
            });
            root.addView(search);
        }
        latitude = coordinate(root, "latitude");
        longitude = coordinate(root, "longitude");
        address = new TextView(this);
        address.setPadding(0, pad, 0, pad);
        root.addView(address);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> done());
        root.addView(done);
        setContentView(root);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location last = null;
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            }
            if (last != null) show(last.getLatitude(), last.getLongitude());
        }
    }

    private EditText coordinate(LinearLayout root, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                lookUpAddress();
            }
        });
        root.addView(field);
        return field;
    }

    private void show(double lat, double lng) {
        latitude.setText(String.valueOf(lat));
        longitude.setText(String.valueOf(lng));
    }

    private void search(String name) {
        new Thread(() -> {
            try {
                List<Address> found = new Geocoder(this).getFromLocationName(name, 1);
                if (!found.isEmpty()) runOnUiThread(() -> show(found.get(0).getLatitude(), found.get(0).getLongitude()));
            } catch (Exception ignored) {
                // no geocoding service: the place stays unchanged
            }
        }).start();
    }

    private void lookUpAddress() {
        int lookup = ++lookups;
        double[] point = point();
        address.setText(point == null ? "" : fallback(point));
        if (point == null || !Geocoder.isPresent()) return;
        new Thread(() -> {
            try {
                List<Address> found = new Geocoder(this).getFromLocation(point[0], point[1], 1);
                if (found.isEmpty() || found.get(0).getMaxAddressLineIndex() < 0) return;
                Address a = found.get(0);
                String line = a.getAddressLine(0);
                if (getIntent().getBooleanExtra("zip_hidden", false) && a.getPostalCode() != null) line = line.replace(a.getPostalCode(), "");
                if (getIntent().getBooleanExtra("unnamed_hidden", false)) line = line.replace("Unnamed Road", "");
                StringBuilder text = new StringBuilder();
                for (String part : line.split(",")) {
                    if (!part.trim().isEmpty()) text.append(text.length() > 0 ? ", " : "").append(part.trim());
                }
                runOnUiThread(() -> {
                    if (lookup == lookups && text.length() > 0) address.setText(text);
                });
            } catch (Exception ignored) {
                // no geocoding service: the coordinates stay as the address
            }
        }).start();
    }

    private static String fallback(double[] point) {
        return String.format(Locale.US, "%.6f, %.6f", point[0], point[1]);
    }

    /** The entered coordinates, or null when they are not a valid point. */
    private double[] point() {
        try {
            double lat = Double.parseDouble(latitude.getText().toString());
            double lng = Double.parseDouble(longitude.getText().toString());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void done() {
        double[] point = point();
        if (point == null) {
            latitude.setError("-90 … 90");
            longitude.setError("-180 … 180");
            return;
        }
        // Only these three extras are set; Leku also returns the zip code and the Address object,
        // which stay absent here.
        setResult(RESULT_OK, new Intent().putExtra("latitude", point[0]).putExtra("longitude", point[1])
                .putExtra("location_address", address.getText().toString()));
        finish();
    }
}
