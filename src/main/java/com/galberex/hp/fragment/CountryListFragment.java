/*
 * Shows a grouped country list. When a row is tapped, the fragment returns that row's entry to the
 * calling activity and finishes it: name and code go out as the extras "countryName" and
 * "countryCode" with result code 1001. handleBackPressed returns false, so back presses are left
 * to the host.
 */
package com.galberex.hp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.easething.happypet.R;
import com.galberex.hp.view.CountryListView;
import com.galberex.hp.view.GroupListView;

public class CountryListFragment extends BaseFragment implements GroupListView.ItemClickListener {
    private View rootView;

    private CountryListView countryList;

    @Override
    public void onItemClick(GroupListView parent, View view, int groupPosition, int childPosition) {

        String[] item = countryList.getCountry(groupPosition, childPosition);

        // When getCountry returns null, the tap is ignored and the list stays open.
        if(item!=null)
        {
            Intent intent=new Intent();
            // The array is read as name at index 0 and code at index 1.
            intent.putExtra("countryName", item[0]);
            intent.putExtra("countryCode", item[1]);
            getActivity().setResult(1001, intent);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_country_get, container, false);

        countryList = (CountryListView) rootView.findViewById(R.id.clCountry);
        countryList.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
