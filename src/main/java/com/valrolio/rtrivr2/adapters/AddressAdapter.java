/*
 * Feeds a list of android.location.Address objects to a list view, one row per address, and each
 * row shows the text AddressFormatter.format produces. setAddresses replaces the whole list and
 * notifies observers so the view redraws. A null list shows as zero rows.
 */
package com.valrolio.rtrivr2.adapters;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.ui.LightTextView;
import com.valrolio.rtrivr2.util.AddressFormatter;

import java.util.List;

public class AddressAdapter extends BaseAdapter {

    private final Context context;

    private List<Address> addresses;

    public AddressAdapter(Context context, List<Address> addresses) {
        this.context = context;
        this.addresses = addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Only getCount guards against null; the view asks for no items while it returns 0.
        return addresses != null ? addresses.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow positions and change when the list is
        // replaced.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder;

        Address address = addresses.get(position);
        View rowView;

        // Only a new row inflates the layout and looks up its TextView; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.layout_address_row, null);
            holder.addressText = (LightTextView) rowView.findViewById(R.id.address);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        holder.addressText.setText(AddressFormatter.format(address));

        return rowView;
    }
    private class ViewHolder {
        LightTextView addressText;
    }
}
