/*
 * Supplies the account rows to the list. Each row shows a user name in the bold font, plus a
 * progress spinner that is shown or hidden according to its CustomListItem. The adapter holds a
 * reference to the caller's list, so a change to that list, or a new list passed to setData, shows
 * only after notifyDataSetChanged; AccountsList calls it after each update. Row views are recycled
 * through a holder kept in each view's tag.
 */
package au.net.jalrimex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.net.jalrimex.util.CustomListItem;
import au.net.jalrimex.util.Font;

import java.util.List;

public class AccountsListAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater = null;
    private Context context = null;
    private List<CustomListItem> data = null;

    public AccountsListAdapter(Context context, int resource, int textViewResourceId, List<CustomListItem> list) {
        this.context = context;
        data = list;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces only the reference; callers follow it with notifyDataSetChanged to redraw.
     */
    public void setData(List<CustomListItem> list) {
        data = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ItemViewHolder holder = null;

        // A newly inflated view caches its two child views in its tag, so a recycled convertView
        // skips the findViewById lookups.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.accountslistitem, null);
            holder = new ItemViewHolder();
            holder.accountItemLogin = (TextView) vi.findViewById(R.id.accountItemLogin);
            holder.accountItemProgress = (ProgressBar) vi
                    .findViewById(R.id.accountListItemWaitingProgressBar);

            holder.accountItemLogin.setTypeface(Font.getFont(context, Font.BOLD));

            vi.setTag(holder);
        } else {
            holder = (ItemViewHolder) vi.getTag();
        }

        String userName = data.get(position).getText();
        boolean isVisible = data.get(position).isSpinnerVisible();

        holder.accountItemLogin.setText(userName);

        // Both branches are needed, because a recycled view may still show a spinner made visible
        // for another row.
        if (!isVisible) {
            holder.accountItemProgress.setVisibility(View.GONE);
        } else {
            holder.accountItemProgress.setVisibility(View.VISIBLE);
        }

        return vi;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CustomListItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are removed.
        return position;
    }

    @Override
    public Filter getFilter() {
        Filter nameFilter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return null;
            }
        };
        return nameFilter;
    }

    private static class ItemViewHolder {
        public TextView accountItemLogin;
        public ProgressBar accountItemProgress;

    }
}
