/*
 * Turns a collection of experiments into list rows, each with the experiment name and one checkbox
 * per variant, and records the user's pick per experiment in a map seeded with each active
 * variant. The checkboxes in a row act like radio buttons: checking one unchecks its siblings, and
 * unchecking the checked one clears the pick to null.
 */
package com.yahoo.android.yconfig.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.yahoo.android.yconfig.R;
import com.yahoo.android.yconfig.internal.Experiment;
import com.yahoo.android.yconfig.internal.Variant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExperimentListAdapter extends BaseAdapter {
    private final List<Experiment> mList;
    /**
     * Re-entrance guard for the checkbox listener, true only while no listener call is in
     * progress, so sibling unchecks made from inside a listener are ignored.
     */
    private boolean mFirstDepth = true;

    /**
     * Current pick per experiment: a variant name, or null once the user clears every box in that
     * row.
     */
    private final Map<Experiment, String> mSelectedVariant;

    public ExperimentListAdapter(Collection<Experiment> possibleExperimentsList) {
        mList = new ArrayList<Experiment>(possibleExperimentsList);
        mSelectedVariant = new HashMap<Experiment, String>();
        for (Experiment exp : possibleExperimentsList) {
            mSelectedVariant.put(exp, exp.getActiveVariantName());
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.row_experiment, null);

        final Experiment experiment = mList.get(position);
        TextView expName = (TextView) view.findViewById(R.id.experiment_name);
        expName.setText(experiment.getName());

        ViewGroup radioGroup = (ViewGroup) view.findViewById(R.id.variant_selection_group);
        Collection<Variant> allVariantList = experiment.getVariants().values();

        for (final Variant variant : allVariantList) {
            CheckBox checkBox = new CheckBox(context);
            final String variantName = variant.getName();
            String label = variantName;

            // The label marks the assigned variant, which can differ from the preselected one,
            // because the check state comes from mSelectedVariant, seeded with the active variant.
            if (variantName.equals(experiment.getAssignedVariantName())) {
                label = label + " (default)";
            }
            checkBox.setText(label);
            checkBox.setTag(variantName);

            // Set the default assigned bucket to true
            // But not when the experiment is disqualified
            if (experiment.getState() != Experiment.State.DISQUALIFIED
                    && variantName.equals(mSelectedVariant.get(experiment))) {
                checkBox.setChecked(true);
            }

            // The listener is attached after the initial setChecked, so pre-checking a box does
            // not write to the map.
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Example with variants A (checked) and B: checking B stores B, then
                    // unchecking A fires this listener again with isChecked false; the flag is
                    // false by then, so the map keeps B instead of being reset to null.
                    if (mFirstDepth) {
                        mFirstDepth = false;
                        if (isChecked) {
                            mSelectedVariant.put(experiment, variantName);
                            ViewGroup parent = (ViewGroup) buttonView.getParent();
                            for (int i = 0, n = parent.getChildCount(); i < n; i++) {
                                View v = parent.getChildAt(i);
                                if (v != buttonView && v instanceof CheckBox) {
                                    ((CheckBox) v).setChecked(false);
                                }
                            }
                        } else {
                            // Unchecking the only checked box leaves the experiment with no pick.
                            mSelectedVariant.put(experiment, null);
                        }
                        mFirstDepth = true;
                    }

                }
            });

            radioGroup.addView(checkBox);
        }

        return view;
    }

    /**
     * Returns the adapter's own map, not a copy, so it reflects every change made through the
     * rows.
     */
    public Map<Experiment, String> getExperimentWithSelectedBuckt() {
        return mSelectedVariant;
    }

}
