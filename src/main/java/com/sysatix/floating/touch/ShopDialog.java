/*
 * Shows a list of ShopItems with one selected row and a buy button. showShop must be used instead
 * of plain show, because it sets the items, the selected id, the row height and the callback that
 * onCreate reads. onCreate sizes the list, scrolls to the selection and enables buy only when the
 * selected item's feature is not purchased. Tapping a row moves the selection and redraws the
 * rows. The right button passes the selected item and the callback to FloatingApp.buyItem, and the
 * left button only closes the dialog.
 */
package com.sysatix.floating.touch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ShopDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView shopList;
    private TextView leftButton;
    private TextView rightButton;
    private ShopAdapter adapter;
    private ArrayList<ShopItem> items;
    private int itemHeight = -1;
    private int selectedId;
    /**
     * Kept so the buy path can cast it to Activity, which means the dialog must be built with an
     * Activity.
     */
    private Context context;
    private Runnable callback;

    public ShopDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.context = context;
    }

    public void showShop(ArrayList<ShopItem> items, int selectedId, Runnable cb) {
        callback = cb;
        // Read before super.show, because onCreate uses this height to size the list.
        itemHeight = getContext().getResources().getDimensionPixelSize(R.dimen.shop_item_height);
        this.items = items;
        this.selectedId = selectedId;
        super.show();
    }

    @Override
    public void onClick(View v) {
        if (leftButton == v) {
            dismiss();
        } else if (rightButton == v) {
            dismiss();

            // Looked up by the selected id. It is null if no item has that id.
            ShopItem item = adapter.findItemById(selectedId);
            FloatingApp.buyItem((Activity) context, item, callback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_shop);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.shop);

        shopList = (ListView) findViewById(R.id.list);
        leftButton = (TextView) findViewById(R.id.left);
        rightButton = (TextView) findViewById(R.id.right);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        shopList.setOnItemClickListener(this);
        adapter = new ShopAdapter();
        shopList.setAdapter(adapter);

        // The cast requires the list's parent to be a LinearLayout. The height set here is the
        // smaller of 60% of the screen height and the full content height. Example: 5 rows of 100
        // px on a 2000 px screen give min(1200, 500) = 500, with no scrolling. 20 rows give 1200.
        LinearLayout.LayoutParams lpl = (LinearLayout.LayoutParams) shopList.getLayoutParams();
        lpl.height = Math.min((int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.6),
                items.size() * itemHeight);
        shopList.setLayoutParams(lpl);

        // The selected id must match an item. findItemById returns null when none matches, and the
        // next line reads featureKey from the result.
        shopList.setSelection(adapter.findPositionById(selectedId));
        ShopItem si = adapter.findItemById(selectedId);
        rightButton.setEnabled(!FloatingApp.hasPurchased(context, si.featureKey));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the row's tag, which getView sets, rather than from the position.
        ShopItem si = (ShopItem) view.getTag();
        selectedId = si.id;
        // Redraws every row so the highlight, description and discount icon move to the new
        // selection.
        adapter.notifyDataSetChanged();
        rightButton.setEnabled(!FloatingApp.hasPurchased(context, si.featureKey));
    }

    private class ShopAdapter extends BaseAdapter {
        public ShopItem getItemAt(int position) {
            return items.get(position);
        }

        /**
         * Linear scan in which the first match wins, so duplicate ids resolve to the earlier item.
         */
        public ShopItem findItemById(int id) {
            ShopItem item = null;
            for (ShopItem it : items) {
                if (it.id == id) {
                    item = it;
                    break;
                }
            }

            return item;
        }

        /**
         * Returns 0 both for a match at the first position and for no match.
         */
        public int findPositionById(int id) {
            int index = 0;
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).id == id) {
                    index = i;
                    break;
                }
            }
            return index;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Rows are told apart by their ShopItem tag instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup layout;
            // Reuses recycled rows. Every property below is set on each call, so nothing carries
            // over from the item the row showed before.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                layout = (ViewGroup) inflater.inflate(R.layout.shop_item, null);
            } else {
                layout = (ViewGroup) convertView;
            }

            ShopItem si = getItemAt(position);
            TextView title = (TextView) layout.findViewById(R.id.title);
            TextView price = (TextView) layout.findViewById(R.id.price);
            title.setText(si.titleRes);

            ImageView discount = (ImageView) layout.findViewById(R.id.discount);
            discount.setVisibility(si.premium ? View.VISIBLE : View.GONE);
            // Only premium items show the discount icon, in its highlighted form when selected.
            // The price is set the same way in both branches.
            if (si.premium) {
                if (selectedId == si.id) {
                    discount.setImageResource(R.drawable.ic_discount_60_hl);
                } else {
                    discount.setImageResource(R.drawable.ic_discount_60_nor);
                }
                price.setText(si.price);
            } else {
                price.setText(si.price);
            }

            TextView description = (TextView) layout.findViewById(R.id.description);
            // Only the selected row shows its description.
            description.setVisibility(selectedId == si.id ? View.VISIBLE : View.GONE);
            description.setText(si.descriptionRes);

            // Purchased items show title and price in one color, and all other items in another.
            if (FloatingApp.hasPurchased(context, si.featureKey)) {
                price.setTextColor(0xffb2cb39);
                title.setTextColor(0xffb2cb39);
            } else {
                price.setTextColor(0xff777777);
                title.setTextColor(0xff777777);
            }

            layout.setBackgroundResource(selectedId == si.id ? R.drawable.bg_shop_item_hl : R.drawable.bg_shop_item_nor);
            // onItemClick reads the item back from this tag.
            layout.setTag(si);
            return layout;
        }
    }
}
