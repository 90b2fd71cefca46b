package com.mob.adsdk.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The fragment that AdManager.createFragment hands to the app: once its view exists it runs its
 * loader, which either puts the ad's fragment in as a child ({@link #setContent}) or shows an error.
 */
public class ContainerFragment extends Fragment {
    /**
     * Saves containerId so a recreated fragment reuses the id its restored child was added to.
     */
    private static final String KEY_CONTAINER_ID = "containerId";

    private Runnable loader;
    private String pendingError;
    private Fragment pendingContent;
    private int containerId;
    /**
     * Also marks whether the view exists: set in onCreateView, cleared in onDestroyView.
     */
    private TextView errorView;

    public static ContainerFragment newInstance() {
        return new ContainerFragment();
    }

    public ContainerFragment() {
    }

    /** Runs once the view exists (at once if it already does). */
    public void setLoader(Runnable loader) {
        // Replaces any loader not yet run; only the latest one runs.
        this.loader = loader;
        if (errorView != null) runLoader();
    }

    /** Shows the message in the view, now or once the view exists. */
    public void showError(String message) {
        pendingError = message;
        if (errorView != null) applyError();
    }

    /** Makes the ad's fragment this fragment's child, now or once the view exists. */
    public void setContent(Fragment content) {
        // Only the latest content is kept until the view exists.
        pendingContent = content;
        if (errorView != null) applyContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a restored child fragment looks for the container id it was added to
        containerId = savedInstanceState != null ? savedInstanceState.getInt(KEY_CONTAINER_ID) : View.generateViewId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(containerId);
        // -1 is MATCH_PARENT: both layers fill the fragment, with the error text above the
        // content.
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        errorView = new TextView(inflater.getContext());
        errorView.setTextColor(Color.DKGRAY);
        errorView.setGravity(Gravity.CENTER);
        errorView.setVisibility(View.GONE);
        root.addView(errorView, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Work asked for before the view existed is applied here; the loader runs last, so its own
        // calls apply at once.
        if (pendingError != null) applyError();
        if (pendingContent != null) applyContent();
        runLoader();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTAINER_ID, containerId);
    }

    @Override
    public void onDestroyView() {
        // Cleared so later calls wait for the next view instead of touching a detached one.
        errorView = null;
        super.onDestroyView();
    }

    private void runLoader() {
        Runnable run = loader;
        // Cleared before running, so a recreated view or a setLoader from inside the loader does
        // not run it twice.
        loader = null; // once only
        if (run != null) run.run();
    }

    private void applyError() {
        errorView.setText(pendingError);
        errorView.setVisibility(View.VISIBLE);
    }

    private void applyContent() {
        Fragment content = pendingContent;
        pendingContent = null;
        // Still commits after the state is saved; such a commit can be lost if the state is
        // restored.
        getChildFragmentManager().beginTransaction().replace(containerId, content).commitAllowingStateLoss();
    }
}
