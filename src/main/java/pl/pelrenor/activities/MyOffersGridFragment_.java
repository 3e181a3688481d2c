/*
 * Subclass of MyOffersGridFragment that fills its @ViewById fields and then calls setup. onCreate
 * installs its own OnViewChangedNotifier while registering itself, and onCreateView keeps the
 * inflated root so findViewById can search it. onViewCreated fires the notifier, which calls
 * onViewChanged to look up each view before setup. onDestroyView drops the root and every bound
 * view, and builder() yields a FragmentBuilder_ that creates this subclass with the collected
 * arguments.
 */
package pl.pelrenor.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.renbetix.gazetki.app.R;

public final class MyOffersGridFragment_
        extends MyOffersGridFragment
        implements HasViews, OnViewChangedListener {

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_, so registerOnViewChangedListener attaches
        // this fragment to its own notifier. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the fragment holds no destroyed views. If the view is created again,
        // onViewChanged binds the new views and runs setup again.
        contentView_ = null;
        nothingHere = null;
        text1 = null;
        text2 = null;
        text3 = null;
        grid = null;
        list = null;
        pleaseWait = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every field is assigned before setup runs, since setup uses grid, list and the status
        // views.
        nothingHere = ((View) hasViews.findViewById(R.id.nothingHere));
        text1 = ((TextView) hasViews.findViewById(R.id.text1));
        text2 = ((TextView) hasViews.findViewById(android.support.v4.R.id.text2));
        text3 = ((TextView) hasViews.findViewById(R.id.text3));
        grid = ((GridView) hasViews.findViewById(R.id.grid));
        list = ((ListView) hasViews.findViewById(R.id.list));
        pleaseWait = ((View) hasViews.findViewById(R.id.pleaseWait));
        setup();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, MyOffersGridFragment> {


        @Override
        public MyOffersGridFragment build() {
            // Builds the subclass, not the base fragment, so view binding and setup still happen.
            MyOffersGridFragment_ fragment_ = new MyOffersGridFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }
}
