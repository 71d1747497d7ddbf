/*
 * Binds the shared list of timed feeding plans to a swipeable list. Each row shows a summary and,
 * in edit mode, a detail panel where the time, count and on/off switch can be changed. Row edits
 * flow through the listener classes back into refreshItem. It copies the detail fields into the
 * plan and, for plans already saved, persists them through FeedPlanManager and sends a command to
 * the plan's device via OpenFireManager. New plans are added with the other rows locked, and are
 * only persisted and sent once confirmed through submitNewPlan. Deletions, cancels and
 * confirmations end in refresh, which re-enables the rows, re-sorts them and resizes the list.
 */
package com.galberex.hp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.db2.FeedPlanManager;
import com.galberex.hp.fragment.VideoPageSlidingMenu;
import com.galberex.hp.sort.FeedPlanComparator;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SwipeListView;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 定时喂食项适配器
 */

public class FeedPlanListAdapter extends BaseAdapter {

    /**
     * Package-visible so the row listener classes can build dialogs and read strings from it.
     */
    Activity activity;
    private LayoutInflater inflater;
    /**
     * Same list object as the fragment's feedPlans, so adding, removing and sorting here change
     * the fragment's list too.
     */
    private List<FeedPlan> plans; //定时喂食计划列表
    private SwipeListView listView;
    /**
     * Fixed at construction; only in edit mode are the row listeners bound and the detail panel
     * shown.
     */
    private boolean inEditMode = false;
    /**
     * Read once from the SwipeListView; every row's right-hand swipe area is sized to it.
     */
    private int rightViewWidth = 0;
    private FeedPlanManager planManager;

    public FeedPlanListAdapter(SwipeListView listView, VideoPageSlidingMenu fragment, boolean inEditMode) {
        super();
        this.listView = listView;
        plans = fragment.feedPlans;
        activity = fragment.getActivity();
        this.inEditMode = inEditMode;
        rightViewWidth = listView.getRightViewWidth();
        planManager = FeedPlanManager.getInstance();
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public Object getItem(int i) {
        return plans.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids shift whenever refresh re-sorts or a row is
        // removed.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Rows are recycled: a new view is inflated and its ViewHolder tagged only when none is
        // passed in.
        if (view == null) {
            view = inflater.inflate(R.layout.newplan_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        holder.leftItem.setLayoutParams(lp1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                rightViewWidth, ViewGroup.LayoutParams.FILL_PARENT);

        // The right-hand item takes exactly the swipe width, so sliding the row reveals all of it.
        holder.rightItem.setLayoutParams(lp);

        final FeedPlan feedPlan = plans.get(position);

        holder.showTime.setText(feedPlan.getFeedTime());

        // Clears any listener left over from a recycled row before setChecked, so setting the
        // state for display does not run the edit-mode handler and save the plan.
        holder.switchBox.setOnCheckedChangeListener(null);

        // Status 0 is drawn switched off in the low-light colours; any other value is drawn
        // switched on and highlighted.
        if (feedPlan.getPlanStatus() == 0) {
            holder.switchBox.setChecked(false);
            holder.planPic.setBackgroundResource(R.drawable.device_select_normal);
            holder.planNumText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_lowlight));
            holder.numText.setBackgroundResource(R.drawable.numright_low_light);
            holder.numText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_lowlight));
            holder.showTime.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_lowlight));
        } else {
            holder.switchBox.setChecked(true);
            holder.planPic.setBackgroundResource(R.drawable.device_select_press_plan);
            holder.planNumText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_highlight));
            holder.numText.setBackgroundResource(R.drawable.numright_high_light);
            holder.numText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_highlight));
            holder.showTime.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_highlight));
        }

        holder.numText.setText("" + feedPlan.getFeedScore());
        holder.setTimeText.setText(feedPlan.getFeedTime());
        holder.numSetText.setText("" + feedPlan.getFeedScore());
        // The sequence number is 1-based, e.g. position 0 shows 1.
        holder.planNumText.setText("" + (position + 1));
        if (inEditMode) {
            final ViewHolder finalHolder = holder;

            // 为编辑 取消按钮设置监听器
            holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the detail panel into the plan. Only a plan still waiting to be added
                    // is then saved and sent; an existing plan just has its panel flag cleared in
                    // memory. A non-numeric count makes parseInt throw, which is logged and the
                    // list is rebuilt.
                    try {
                        String setTime = finalHolder.setTimeText.getText().toString();
                        String setNum = finalHolder.numSetText.getText().toString();

                        boolean switchBox = finalHolder.switchBox.isChecked();

                        finalHolder.showTime.setText(setTime);
                        plans.get(position).setPlanStatus(switchBox ? 1 : 0);
                        plans.get(position).setFeedScore(Integer.parseInt(setNum));
                        plans.get(position).setIsDetail(false);
                        plans.get(position).setFeedTime(setTime);
                        if (plans.get(position).getIsNeedAdd()) {
                            submitNewPlan(plans.get(position), position);
                        }
                    } catch (Exception e) {
                        Logger.printThrowable("FeedPlanListAdapter", e);
                        refresh();
                    }
                }
            });

            // Cancel on a new plan drops it from storage and from the list; on an existing plan it
            // only collapses the panel. The bounds check skips a stale position after the list has
            // shrunk.
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position < plans.size()) {
                        if (plans.get(position).getIsNeedAdd()) {
                            FeedPlanManager.getInstance().deleteByKey(plans.get(position).getPlanId());
                            plans.remove(position);
                        } else {
                            plans.get(position).setIsDetail(false);
                        }
                        refresh();
                    }
                }
            });

            // These listeners capture this row's position, which stays valid only until the next
            // re-sort or removal; after that, getView binds fresh ones.
            holder.rightItem.setOnClickListener(new DeleteClickListener(this,finalHolder,position));

            holder.setTimeLayout.setOnClickListener(new TimeClickListener(this,finalHolder,position));

            holder.numSetLayout.setOnClickListener(new CountClickListener(this,finalHolder,position));

            // The switch starts disabled and is enabled below only for rows whose enable status is
            // set. So while addPlan has the other rows locked, their switch and delete area cannot
            // be used.
            holder.switchBox.setEnabled(false);

            holder.switchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        finalHolder.planPic.setBackgroundResource(R.drawable.device_select_press_plan);
                        finalHolder.planNumText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_highlight));
                    } else {
                        finalHolder.planPic.setBackgroundResource(R.drawable.device_select_normal);
                        finalHolder.planNumText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_lowlight));
                    }
                    // The summary time and count are stored first, but refreshItem then overwrites
                    // them from the detail fields and, for saved plans, persists and sends the
                    // change.
                    String setTime = finalHolder.showTime.getText().toString();
                    String setNum = finalHolder.numText.getText().toString();


                    plans.get(position).setPlanStatus(isChecked ? 1 : 0);
                    plans.get(position).setFeedScore(Integer.parseInt(setNum));
                    plans.get(position).setFeedTime(setTime);
                    refreshItem(finalHolder, position);
                }
            });

            if (plans.get(position).getEnableStatus()) {
                holder.switchBox.setEnabled(true);
                holder.rightItem.setEnabled(true);
            } else {
                holder.rightItem.setEnabled(false);
            }

            // There are three panel states: collapsed; expanded for an existing plan without the
            // add-confirm buttons; or expanded with those buttons for a plan not yet added.
            if (!feedPlan.getIsDetail()) {
                holder.detailLayout.setVisibility(View.GONE);
            } else if (feedPlan.getIsDetail() && !feedPlan.getIsNeedAdd()) {
                holder.detailLayout.setVisibility(View.VISIBLE);
                holder.addPlanLayout.setVisibility(View.GONE);
            } else if (feedPlan.getIsDetail() && feedPlan.getIsNeedAdd()) {
                holder.detailLayout.setVisibility(View.VISIBLE);
                holder.addPlanLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Outside edit mode the panel is always hidden.
            holder.detailLayout.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Marks the plan as added, stores it, then sends command 13 to the plan's device id with the
     * plan under "PlanDesc". Any failure, including in the store call, is logged and the rest of
     * the method is skipped.
     */
    public void savePlan(int position) {
        try {

            plans.get(position).setIsNeedAdd(false);
            planManager.savePlan(plans.get(position));
            //保存成功发给服务器
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("time", plans.get(position).getFeedTime());
            jsonObject.put("num", plans.get(position).getFeedScore());
            jsonObject.put("deviceIdentifer", plans.get(position).getDeviceIdentifer());
            jsonObject.put("isOpened", plans.get(position).getPlanStatus());
            jsonObject.put("planId", plans.get(position).getPlanId());

            JSONObject commandContent = new JSONObject();
            try {
                commandContent.put("PlanDesc", jsonObject);
            } catch (Exception e) {
                Logger.printThrowable("FeedPlanListAdapter", e);
            }

            OpenFireManager.sendChatMessage(plans.get(position).getDeviceId(), CommandHandler
                    .buildCommandJson((byte) 13, commandContent));

        } catch (Exception e) {
            Logger.printThrowable("FeedPlanListAdapter", e);
        }
    }

    /**
     * Called from the count picker, the time dialog and the switch listener. It copies the detail
     * fields into the plan. For a plan not yet added it stops there, so the values wait for
     * confirm; otherwise it collapses the panel, saves, sends and refreshes. A count text that is
     * not an integer throws NumberFormatException to the caller.
     */
    void refreshItem(ViewHolder finalHolder, int position) {
        String setTime = finalHolder.setTimeText.getText().toString();
        String setNum = finalHolder.numSetText.getText().toString();

        int switchBox = finalHolder.switchBox.isChecked() ? 1 : 0;

        finalHolder.showTime.setText(setTime);

        plans.get(position).setPlanStatus(switchBox);
        plans.get(position).setFeedScore(Integer.parseInt(setNum));
        plans.get(position).setFeedTime(setTime);
        if (!plans.get(position).getIsNeedAdd()) {
            plans.get(position).setIsDetail(false);
            savePlan(position);
            refresh();
        }
    }

    /**
     * Confirms a pending plan: re-enables all rows, stores the plan, then sends command 23 with
     * the plan under "PlanDesc", which also carries the device id as "puId". refresh runs even
     * when saving or sending failed.
     */
    private void submitNewPlan(FeedPlan plan, int position) {
        try {
            for (FeedPlan planEnableStatus : plans) {
                planEnableStatus.setEnableStatus(true);
            }

            plans.get(position).setIsNeedAdd(false);
            planManager.savePlan(plans.get(position));
            notifyDataSetChanged();


            //保存成功发给服务器
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("time", plan.getFeedTime());
            jsonObject.put("num", plan.getFeedScore());
            jsonObject.put("puId", plan.getDeviceId());
            jsonObject.put("isOpened", plan.getPlanStatus());
            jsonObject.put("planId", plan.getPlanId());
            jsonObject.put("deviceIdentifer", plan.getDeviceIdentifer());
            Logger.checkEnabled("FeedPlanListAdapter", jsonObject + "");

            JSONObject commandContent = new JSONObject();
            try {
                commandContent.put("PlanDesc", jsonObject);
            } catch (Exception e) {
                Logger.printThrowable("FeedPlanListAdapter", e);
            }

            OpenFireManager.sendChatMessage(plan.getDeviceId(), CommandHandler
                    .buildCommandJson((byte) 23, commandContent));
        } catch (Exception e) {
            Logger.printThrowable("FeedPlanListAdapter", e);
        }
        refresh();
    }

    /**
     * Sorts in place and returns the same list. ascending is a static field, so setting it here
     * also changes the order for any other user of FeedPlanComparator.
     */
    public static List<FeedPlan> sortPlans(List<FeedPlan> mlist) {
        FeedPlanComparator feedPlanComparator = new FeedPlanComparator();
        FeedPlanComparator.ascending = false;
        Collections.sort(mlist, feedPlanComparator);
        return mlist;
    }

    /**
     * Re-enables all rows after addPlan locked them, and re-sorts so positions follow the sorted
     * order. It then redraws and caps the list's maximum height at the measured height of all its
     * rows.
     */
    public void refresh() {
        for (FeedPlan planEnableStatus : plans) {
            planEnableStatus.setEnableStatus(true);
        }
        sortPlans(plans);
        notifyDataSetChanged();
        int height = fitListViewHeight(listView);
        listView.setMaxHeight(height);
    }

    /**
     * Appends a new plan and stores it at once. Every row already in the list has its switch and
     * delete area disabled until the new plan is confirmed or cancelled, and both of those paths
     * run refresh to re-enable them.
     */
    public void addPlan(FeedPlan plan) {
        for (FeedPlan planEnableStatus : plans) {
            planEnableStatus.setEnableStatus(false);
        }
        plans.add(plan);
        planManager.savePlan(plan);
        notifyDataSetChanged();
        int height = fitListViewHeight(listView);
        listView.setMaxHeight(height);
    }

    /**
     * Deletes the plan from storage, and tells the device with command 25 only for plans that were
     * already submitted. Only an empty list is guarded; position must still be in range.
     */
    public void deletePlan(int position) {
        if (plans != null && plans.size() > 0) {
            planManager.deletePlan(plans.get(position));
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("planId", plans.get(position).getPlanId());
            } catch (Exception e) {
                Logger.printThrowable("FeedPlanListAdapter", e);
            }

            if (!plans.get(position).getIsNeedAdd()) {
                OpenFireManager.sendChatMessage(plans.get(position).getDeviceId(), CommandHandler
                        .buildCommandJson((byte) 25, jsonObject));
            }

            listView.closeAllItems();
            plans.remove(position);
            refresh();
        }
    }

    /**
     * Total height is the sum of row heights plus one divider between each pair of rows, e.g. 3
     * rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304. With no rows the result is 0.
     */
    public static int fitListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return 0;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built fresh with no recycled view and measured with unspecified
            // constraints (spec 0), so each row reports its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // The list's layout params must support margins, since they are cast to MarginLayoutParams
        // to clear them.
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = totalHeight
                + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);

        listView.setLayoutParams(layoutParams);

        return layoutParams.height;
    }

    /**
     * Caches the row's sub-views from newplan_item, so getView looks them up only once per
     * inflated row.
     */
    static class ViewHolder {
        public ImageView planPic;
        public TextView showTime;
        public CheckBox switchBox;
        public TextView numText;
        public TextView setTimeText;
        public RelativeLayout setTimeLayout;
        public RelativeLayout numSetLayout;
        public TextView numSetText;
        public RelativeLayout rightItem;
        public RelativeLayout leftItem;
        public View detailLayout;
        public TextView planNumText;
        public LinearLayout addPlanLayout;
        public Button confirmButton, cancelButton;

        ViewHolder(View view) {
            planPic = (ImageView) view.findViewById(R.id.imageView_planPic);
            showTime = (TextView) view.findViewById(R.id.showtime);
            switchBox = (CheckBox) view.findViewById(R.id.upSwitchBox);
            numText = (TextView) view.findViewById(R.id.num);
            setTimeText = (TextView) view.findViewById(R.id.settime);
            setTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_settime);
            numSetLayout = (RelativeLayout) view.findViewById(R.id.layout_numset);
            numSetText = (TextView) view.findViewById(R.id.numset);
            detailLayout = view.findViewById(R.id.ll_plan_detail);
            rightItem = (RelativeLayout) view.findViewById(R.id.item_right);
            leftItem = (RelativeLayout) view.findViewById(R.id.item_left);
            planNumText = (TextView) view.findViewById(R.id.txt_plan_num);
            addPlanLayout = (LinearLayout) view.findViewById(R.id.mLin_add_plan);
            confirmButton = (Button) view.findViewById(R.id.mBtn_confirm_modify);
            cancelButton = (Button) view.findViewById(R.id.mBtn_cancle_modify);
        }
    }

}
