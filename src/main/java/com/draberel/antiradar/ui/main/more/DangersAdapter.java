/*
 * Feeds a list view with one row per danger. The adapter holds its own copy of the list: the
 * constructor and setDangerList copy the list they are given, so later changes to the caller's
 * list are not shown until setDangerList is called again. The delete methods change that copy and
 * notify the view. getView reuses recycled rows and always overwrites the icon, title and
 * subtitle.
 */
package com.draberel.antiradar.ui.main.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.danger.Danger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a danger list: icon, title, and the date it was added with its description.
 */
public class DangersAdapter extends BaseAdapter {

    private final Context context;
    private List<Danger> dangerList;

    public DangersAdapter(Context context, List<Danger> dangerList) {
        this.context = context;
        // The list is copied so that deletes here do not touch the caller's list.
        this.dangerList = new ArrayList<>(dangerList);
    }

    public List<Danger> getDangerList() {
        // This returns the internal list itself; changing it directly skips notifyDataSetChanged.
        return dangerList;
    }

    public void setDangerList(List<Danger> dangerList) {
        this.dangerList = new ArrayList<>(dangerList);
        notifyDataSetChanged();
    }

    public void deleteDanger(Danger danger) {
        // remove drops only the first element equal to the danger. If there is none, nothing is
        // removed, but the view is still notified.
        dangerList.remove(danger);
        notifyDataSetChanged();
    }

    public void deleteAllDangers() {
        dangerList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dangerList.size();
    }

    @Override
    public Object getItem(int position) {
        return dangerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift after a delete.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A row is inflated only when there is none to recycle; every field is set below, so a
        // recycled row keeps no old text.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.dangers_list_item, parent, false);
        }

        Danger danger = dangerList.get(position);

        ImageView imageView = view.findViewById(R.id.dangers_item_image);
        imageView.setImageResource(danger.getImage());

        TextView titleView = view.findViewById(R.id.dangers_item_title);
        titleView.setText(danger.getTitle());

        // Example: a creation date and the description "Camera on bridge" give "<date> · Camera on
        // bridge". With only one of the two there is no separator, and with neither the subtitle
        // is empty. The date uses the default locale's date format.
        StringBuilder subtitle = new StringBuilder();
        if (danger.getCreatedAt() != null) {
            subtitle.append(DateFormat.getDateInstance().format(danger.getCreatedAt()));
        }
        if (danger.getDescription() != null && !danger.getDescription().isEmpty()) {
            if (subtitle.length() > 0) {
                subtitle.append(" · ");
            }
            subtitle.append(danger.getDescription());
        }
        TextView subtitleView = view.findViewById(R.id.dangers_item_subtitle);
        subtitleView.setText(subtitle);

        return view;
    }
}
