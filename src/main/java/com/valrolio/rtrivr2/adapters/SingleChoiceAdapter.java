/*
 * Lists strings as rows and shows a check mark only on the row at selectedIndex. Tapping a row's
 * container tells the ItemSelectListener which index and string were picked. The adapter does not
 * move the check itself, so the caller must call setSelectedItem for the redraw. The starting
 * index comes from the constructor without a range check, so an index outside the list shows no
 * check.
 */
package com.valrolio.rtrivr2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

import java.util.List;

public class SingleChoiceAdapter extends BaseAdapter {
    private final Context context;

    private List<String> items;
    private int selectedIndex;

    private ItemSelectListener listener;

    public SingleChoiceAdapter(Context context, List<String> items, int defaultIndex) {
        this.context = context;
        this.items = items;
        this.selectedIndex = defaultIndex;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder;

        // A new row inflates the layout and tags its container, label and check with the item
        // string it was made for.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_single_choice_row, viewGroup, false);
            holder = new ViewHolder();

            String item = items.get(position);

            holder.container = (RelativeLayout) convertView.findViewById(R.id.choice_container);
            holder.label = (TextView) convertView.findViewById(R.id.tv_label);
            holder.check = (ImageView) convertView.findViewById(R.id.iv_check);

            holder.container.setTag(item);
            holder.label.setTag(item);
            holder.check.setTag(item);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // On a recycled row, the label's tag holds the item the row was first made for. If
            // that differs from the item now at this position, the three views are looked up again
            // into a fresh holder, and the tags are left as they were.
            String taggedItem = (String) holder.label.getTag();
            String currentItem = items.get(position);

            if (!taggedItem.equals(currentItem)) {
                holder = new ViewHolder();

                holder.container = (RelativeLayout) convertView.findViewById(R.id.choice_container);
                holder.label = (TextView) convertView.findViewById(R.id.tv_label);
                holder.check = (ImageView) convertView.findViewById(R.id.iv_check);

                convertView.setTag(holder);
            }
        }

        // INVISIBLE rather than GONE keeps every row the same layout whether checked or not.
        if (position == selectedIndex) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.INVISIBLE);
        }

        holder.label.setText(items.get(position));

        // A new listener on every bind ties the click to this position, even on a recycled row.
        holder.container.setOnClickListener(new ItemClickListener(position));

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only redraws; no listener is called, so a change made here is not reported back.
     */
    public void setSelectedItem(int index) {
        this.selectedIndex = index;
        this.notifyDataSetChanged();
    }

    public void setItemSelectListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    private class ViewHolder {
        private RelativeLayout container;
        private TextView label;
        private ImageView check;
    }

    private class ItemClickListener implements View.OnClickListener {
        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.choice_container:
                case R.id.tv_label:
                case R.id.iv_check:
                    // listener must be set before the first tap; the item string is read from
                    // items at click time.
                    listener.onItemSelected(position, items.get(position));
                    break;
            }
        }
    }

    public interface ItemSelectListener {
        public void onItemSelected(int index, String item);
    }
}
