package com.valrolio.rtrivr2.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.domain.BleConnStateData;

/**
 * *Pop-up description:*
 * 弹出框
 */
public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
    LayoutInflater inflater = null;


    public MarkerInfoAdapter(LayoutInflater inflater) {
        this.inflater = inflater;

    }

    /**
     * Inflates a new view on every call; the icon is always no_point.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View v = inflater.inflate(R.layout.layout_location_infowindow, null);

        ImageView markerIcon = (ImageView) v.findViewById(R.id.marker_icon);

        BleConnStateData data = (BleConnStateData) marker.getTag();
        markerIcon.setImageResource(R.drawable.no_point);

        TextView titleUi = ((TextView) v.findViewById(R.id.title));
        titleUi.setText(marker.getTitle());
        TextView snippetUi = ((TextView) v.findViewById(R.id.snippet));
        // The snippet line is hidden when empty or null, so only the title shows.
        if (TextUtils.isEmpty(marker.getSnippet())) {
            snippetUi.setVisibility(View.GONE);
        } else {
            snippetUi.setVisibility(View.VISIBLE);
            snippetUi.setText(marker.getSnippet());
        }

        return v;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

}
