/*
 * Adapts a list of Setting objects to element_settings_item rows, reusing recycled views. The type
 * passed to the constructor decides whether the value column is visible for the whole list.
 */
package com.veldera.tigervpn.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.datasets.Setting;

import java.util.ArrayList;

/**
 * Settings rows: the title and, where given, the icon. Type 2 (system settings) also shows each
 * row's on/off value; types 1 (menu) and 3 (troubleshooting) don't.
 */
public class SettingsAdapter extends BaseAdapter {
    /**
     * Only this value is compared. Any other type hides the on/off text.
     */
    private static final int SYSTEM = 2;
    private final Context context;
    private final ArrayList<Setting> settings;
    private final int type;

    public SettingsAdapter(Context context, ArrayList<Setting> settings, int type) {
        this.context = context;
        this.settings = settings;
        this.type = type;
    }

    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public Object getItem(int position) {
        return settings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflated against the parent for its layout parameters but not attached; the list
        // attaches the row itself.
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.element_settings_item, parent, false);
        Setting setting = settings.get(position);
        ((TextView) view.findViewById(R.id.title)).setText(setting.title);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // An icon of 0 means no icon. The image is hidden and no resource is set, so a recycled
        // row keeps its old image while it is gone.
        icon.setVisibility(setting.icon != 0 ? View.VISIBLE : View.GONE);
        if (setting.icon != 0) icon.setImageResource(setting.icon);
        TextView value = (TextView) view.findViewById(R.id.value);
        value.setVisibility(type == SYSTEM ? View.VISIBLE : View.GONE);
        // The text is set even when it is hidden, so getValue is called for every row of every
        // type.
        value.setText(setting.getValue() ? R.string.on : R.string.off);
        return view;
    }
}
