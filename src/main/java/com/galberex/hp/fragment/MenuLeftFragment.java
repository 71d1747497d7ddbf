/*
 * Fragment that shows the sliding menu layout; it inflates the view without attaching it, leaves
 * attaching to the fragment framework, and keeps the view in rootView.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.easething.happypet.R;

public class MenuLeftFragment extends Fragment {

  private View rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.main_sliding_menu, container, false);

    return rootView;
  }
}
