/*
 * Shows one page of the upgrade slider, which presents one purchase option from the static
 * BillingConnection.objects list. The "slider" argument picks the item: page 0 shows item 1, page
 * 1 shows item 0, and page 2 shows item 2. setupView then chooses the rocket image and the savings
 * badge from that item's product ID. The list must hold at least three items before onCreateView
 * runs, or get() throws.
 */
package com.veldera.tigervpn.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.utils.BillingConnection;

public class BillingFragment extends Fragment {

    TextView item_title, item_description;
    TextView corner_text, save_text;
    ImageView corner, rocket;
    /**
     * Page index, read from the fragment's arguments in onCreate; a missing "slider" key yields 0.
     */
    int slider = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slider = getArguments().getInt("slider");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_upgrade_page, container, false);

        item_title = (TextView) view.findViewById(R.id.item_title);
        item_description = (TextView) view.findViewById(R.id.item_description);
        corner_text = (TextView) view.findViewById(R.id.corner_text);
        save_text = (TextView) view.findViewById(R.id.text_save);
        corner = (ImageView) view.findViewById(R.id.corner_image);
        rocket = (ImageView) view.findViewById(R.id.rocket_image);


        // Any slider value outside 0–2 leaves the title, description and images as inflated from
        // the layout.
        switch (slider) {
            case 0:
                item_title.setText(BillingConnection.objects.get(1).getTitle());
                item_description.setText(BillingConnection.objects.get(1).getDescription());
                setupView(1);
                break;
            case 1:
                item_title.setText(BillingConnection.objects.get(0).getTitle());
                item_description.setText(BillingConnection.objects.get(0).getDescription());
                setupView(0);
                break;
            case 2:
                item_title.setText(BillingConnection.objects.get(2).getTitle());
                item_description.setText(BillingConnection.objects.get(2).getDescription());
                setupView(2);
                break;
        }

        return view;
    }

    /**
     * object_count is an index into BillingConnection.objects. A product ID other than the three
     * matched below leaves every image and badge view as inflated.
     */
    public void setupView(int object_count) {
        if (BillingConnection.objects.get(object_count).getProductID().equals("premium.month")) {
            rocket.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.rocket));
            // The corner image uses INVISIBLE, which keeps its layout space, while the two texts
            // use GONE, which removes them from the layout.
            corner.setVisibility(View.INVISIBLE);
            save_text.setVisibility(View.GONE);
            corner_text.setVisibility(View.GONE);
        } else if (BillingConnection.objects.get(object_count).getProductID().equals("premium.year")) {
            corner.setVisibility(View.VISIBLE);
            save_text.setVisibility(View.VISIBLE);
            corner_text.setVisibility(View.VISIBLE);
            rocket.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.rocket_12month));
            corner.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.corner_save2));
            // Each multi-month plan sets its own corner drawable and badge text; the monthly plan
            // shows no badge.
            corner_text.setText("33%");
        } else if (BillingConnection.objects.get(object_count).getProductID().equals("premium.6months")) {
            corner.setVisibility(View.VISIBLE);
            save_text.setVisibility(View.VISIBLE);
            corner_text.setVisibility(View.VISIBLE);
            rocket.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.rocket_6month));
            corner.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.corner_save1));
            corner_text.setText("16%");
        }
    }

}
