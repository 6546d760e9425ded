/*
 * Builds the custom info window GoogleMap shows for a marker: a fixed icon, the marker title, and
 * the snippet, which is hidden when empty. Because getInfoWindow returns a complete view, the map
 * uses it as the whole window and does not consult getInfoContents, which returns null.
 */
package com.valrolio.rtrivr2.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.valrolio.rtrivr2.R;

/**
 * *Pop-up description:*
 * 弹出框
 */
public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Supplied by the caller and used to inflate every window.
     */
    LayoutInflater inflater = null;


    public MarkerInfoAdapter(LayoutInflater inflater) {
        this.inflater = inflater;

    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A new view is inflated for each call with no parent, so nothing is reused between
        // markers.
        View view = inflater.inflate(R.layout.layout_location_infowindow, null);

        ImageView markerIcon = (ImageView) view.findViewById(R.id.marker_icon);

        markerIcon.setImageResource(R.drawable.no_point);

        TextView titleView = ((TextView) view.findViewById(R.id.title));
        titleView.setText(marker.getTitle());
        TextView snippetView = ((TextView) view.findViewById(R.id.snippet));
        // isEmpty treats null and "" alike, and GONE removes the snippet line from the layout
        // instead of leaving a blank gap.
        if (TextUtils.isEmpty(marker.getSnippet())) {
            snippetView.setVisibility(View.GONE);
        } else {
            snippetView.setVisibility(View.VISIBLE);
            snippetView.setText(marker.getSnippet());
        }

        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

}
