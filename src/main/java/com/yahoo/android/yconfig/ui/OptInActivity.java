/*
 * Lists every experiment and its variants so a user can choose buckets, then applies the choices.
 * onCreate wires the buttons, shows a progress dialog and starts loader 0; ExperimentsLoader asks
 * ConfigManagerImpl for all experiments on a background thread; onLoadFinished dismisses the
 * dialog and builds the ExperimentListAdapter that the OK button later reads. Cancel only closes
 * the screen.
 */
package com.yahoo.android.yconfig.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.yahoo.android.yconfig.ConfigManager;
import com.yahoo.android.yconfig.R;
import com.yahoo.android.yconfig.internal.ConfigManagerImpl;
import com.yahoo.android.yconfig.internal.Experiment;

import java.util.Collection;
import java.util.Map;

public class OptInActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<Collection<Experiment>> {

    private ListView mExperimentListView;

    private ExperimentListAdapter mAdapter;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.optin);
        mExperimentListView = (ListView) findViewById(R.id.experiment_list);

        /**
         * BUTTON #1 select the experiments
         */
        Button okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Batch import the choice to the configManager

                Map<Experiment, String> experimentWithSelectedBuckt = mAdapter
                        .getExperimentWithSelectedBuckt();
                // Each experiment's pick, including null for a cleared row, is passed as is to
                // selectVariant, and the activity stays open afterwards.
                for (Map.Entry<Experiment, String> entry : experimentWithSelectedBuckt.entrySet()) {
                    ConfigManagerImpl configManager =
                            (ConfigManagerImpl) ConfigManager.getInstance(
                                    OptInActivity.this
                                            .getApplicationContext());

                    // Select the entry
                    configManager.selectVariant(entry.getKey().getName(), entry.getValue());
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setProgressBarIndeterminateVisibility(true);
        mProgressDialog = ProgressDialog.show(this, "Loading",
                "Loading possible experiments and buckets...");
        // With id 0 and this activity as callbacks, the loader manager calls onCreateLoader, then
        // onLoadFinished on the main thread with the result.
        getSupportLoaderManager().initLoader(0, null, this);

    }

    @Override
    public Loader<Collection<Experiment>> onCreateLoader(int id, Bundle args) {
        ExperimentsLoader loader = new ExperimentsLoader(this);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Collection<Experiment>> loader,
            Collection<Experiment> possibleExperimentsList) {
        setProgressBarIndeterminateVisibility(false);
        // Closes the dialog opened in onCreate; the adapter is only created here, once data
        // exists.
        mProgressDialog.dismiss();
        mAdapter = new ExperimentListAdapter(possibleExperimentsList);
        mExperimentListView.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Collection<Experiment>> loader) {
    }

    /**
     * Static nested loader, so it holds no implicit reference to the enclosing activity, only the
     * context it is given.
     */
    private static class ExperimentsLoader extends AsyncTaskLoader<Collection<Experiment>> {

        private Context mContext;

        public ExperimentsLoader(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // AsyncTaskLoader does not call loadInBackground by itself; forceLoad starts it, and
            // since no result is cached every start loads again.
            forceLoad();
        }

        @Override
        public Collection<Experiment> loadInBackground() {
            ConfigManagerImpl configManager = (ConfigManagerImpl) ConfigManager.getInstance(mContext);

            // Called before getExperiments so the values read next come after the load.
            configManager.loadAllExperimentsAndVariants();

            // onLoadFinished hands this collection to the adapter, which copies it into its own
            // list.
            Collection<Experiment> allExperimentsAndVariants = configManager.getExperiments().values();

            return allExperimentsAndVariants;
        }
    }
}
