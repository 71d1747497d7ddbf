/*
 * Shows a five-page swipeable guide for the hotspot step of device pairing, with five radio
 * buttons that mark the current page. onCreateView inflates the layout, sets up the views and
 * title bar, then builds all five page views at once and hands them to an adapter that adds and
 * removes those same stored views. onResume counts how many times the screen has resumed. On the
 * second and every later resume it replaces itself with PairingConnectFragment and passes its own
 * arguments along, so coming back to this screen moves the flow forward.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class PairingHotspotIntroFragment extends BaseFragment {

    private View rootView;
    private ViewPager viewPager;
    private View[] pages;

    private RadioGroup indicatorGroup;
    private RadioButton indicator1;
    private RadioButton indicator2;
    private RadioButton indicator3;
    private RadioButton indicator4;
    private RadioButton indicator5;

    private ImageView rightButton;

    private String TAG = "PairingIntroduction3Fragment";

    /**
     * Never reset. The first onResume only counts to 1. Leaving and returning makes it 2, which
     * moves on to PairingConnectFragment.
     */
    private int resumeCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_pairing_connect_wireless_hotspot_introduce, container, false);
        initViews();
        initTitleBar();
        setupPager();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCount++;
        if(resumeCount > 1) {
            Fragment pairingFragment = new PairingConnectFragment();
            // The same arguments Bundle is passed to the next fragment unchanged.
            pairingFragment.setArguments(getArguments());
            FragmentManager fManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fTransaction = fManager.beginTransaction();
            fTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                                             R.anim.push_right_in, R.anim.push_right_out);
            fTransaction.replace(R.id.fragment_container, pairingFragment);
            fTransaction.addToBackStack(null);
            fTransaction.commitAllowingStateLoss();
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Runs after initViews, which hides the right button. This method makes it visible again, so
     * the button ends up shown.
     */
    public void initTitleBar() {
        View backButton = rootView.findViewById(R.id.common_title_button_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fManager = getActivity().getSupportFragmentManager();
                fManager.popBackStackImmediate();
            }
        });

        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> message = new HashMap<String, String>();
                message.put("title", getResources().getString(R.string.message_dialog_system_alert));
                message.put("content", getResources().getString(R.string.confirm_calcel_device_title));
                DialogManager.showConfirmDialog(getActivity(), message, true, new TimeoutCallback() {
                    @Override
                    public void onComplete(boolean result) {
                        if (result) {
                            // forceOffline is reset before the activity finishes, and the
                            // slide-right transition is requested right after finish.
                            AppConfig.getInstance().forceOffline = false;
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    }
                });
            }
        });
    }

    /**
     * Inflates the same page layout five times. Each number label gets i + 1 (1 to 5), and the
     * switch picks that page's picture and text. The count of 5 matches the five indicator buttons
     * and the five cases in onPageSelected.
     */
    public View[] createPages() {
        View[] pages = new View[5];

        for(int i = 0; i < 5; i++) {
            View pageRootView = View.inflate(getActivity(),
                                             R.layout.layout_connect_wireless_hotspot,
                                             null);
            RelativeLayout picArea = (RelativeLayout)
                                     pageRootView.findViewById(R.id.rl_introduce_pic_view);
            TextView numberLabel = (TextView) pageRootView.findViewById(R.id.prompt_number);
            TextView promptLabel = (TextView) pageRootView.findViewById(R.id.prompt_content);

            numberLabel.setText(String.valueOf(i + 1));
            switch(i) {
            case 0:
                picArea.setBackground(getResources().getDrawable(R.drawable.click_me_part1));
                promptLabel.setText(getResources().getString(R.string.click_me_part1_desc));
                break;
            case 1:
                picArea.setBackground(getResources().getDrawable(R.drawable.click_me_part2));
                promptLabel.setText(getResources().getString(R.string.click_me_part2_desc));
                break;
            case 2:
                picArea.setBackground(getResources().getDrawable(R.drawable.click_me_part3));
                promptLabel.setText(getResources().getString(R.string.click_me_part3_desc));
                break;
            case 3:
                picArea.setBackground(getResources().getDrawable(R.drawable.click_me_part4));
                promptLabel.setText(getResources().getString(R.string.click_me_part4_desc));
                break;
            case 4:
                picArea.setBackground(getResources().getDrawable(R.drawable.click_me_part5));
                promptLabel.setText(getResources().getString(R.string.click_me_part5_desc));
                break;
            }
            // The page view is stored at its own index, so position i in the adapter is page i.
            pages[i] = pageRootView;
        }
        return pages;
    }

    public void setupPager() {
        // pages must be assigned before setAdapter because the adapter reads this field for its
        // count and views.
        pages = createPages();
        viewPager.setAdapter(new HotspotPagerAdapter());
    }

    public void initViews() {
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_pairing_wireless_hotspot_introduce);
        // Hidden here, then shown again by initTitleBar, which runs later.
        rootView.findViewById(R.id.common_title_button_right).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.common_title_name)).setText(getResources().getString(R.string.menu_add_dev));

        indicatorGroup = (RadioGroup) rootView.findViewById(R.id.rg_pairing_wireless_hotspot_introduce);
        indicator1 = (RadioButton) rootView.findViewById(R.id.mRadioButton1);
        indicator2 = (RadioButton) rootView.findViewById(R.id.mRadioButton2);
        indicator3 = (RadioButton) rootView.findViewById(R.id.mRadioButton3);
        indicator4 = (RadioButton) rootView.findViewById(R.id.mRadioButton4);
        indicator5 = (RadioButton) rootView.findViewById(R.id.mRadioButton5);

        // Maps the selected page index to its radio button. An index outside 0 to 4 would leave
        // the selection unchanged.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                switch(i) {
                case 0:
                    indicatorGroup.check(indicator1.getId());
                    break;
                case 1:
                    indicatorGroup.check(indicator2.getId());
                    break;
                case 2:
                    indicatorGroup.check(indicator3.getId());
                    break;
                case 3:
                    indicatorGroup.check(indicator4.getId());
                    break;
                case 4:
                    indicatorGroup.check(indicator5.getId());
                    break;
                }
            }
            @Override
            public void onPageScrolled(int i, float v, int i2) {}
            @Override
            public void onPageScrollStateChanged(int i) {}
        });
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * An inner class that reads the outer pages array directly, so it relies on setupPager having
     * filled that array.
     */
    public class HotspotPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(pages[position % pages.length]);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pages[position]);
            return pages[position];
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // Uses reference equality because each key is the page view itself.
            return v == o;
        }
    }
}
