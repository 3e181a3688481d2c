/*
 * Subclass that fills the parent's annotated view fields and runs its setup step at the right
 * point in the fragment lifecycle. onCreate registers it with its own notifier, onViewCreated
 * fires that notifier, and onViewChanged looks up each view before calling setup. onDestroyView
 * drops every view reference. New instances come from builder(), which passes its arguments to a
 * new ObservedChainsGridFragment_.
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

public final class ObservedChainsGridFragment_
    extends ObservedChainsGridFragment
    implements HasViews, OnViewChangedListener
{


    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is swapped in only while init_ runs, so the registration lands on
        // onViewChangedNotifier_. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView stores the root view and after onDestroyView clears it.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        pleaseWait = null;
        nothingHere = null;
        text1 = null;
        text2 = null;
        text3 = null;
        grid = null;
        list = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pleaseWait = hasViews.findViewById(R.id.pleaseWait);
        nothingHere = hasViews.findViewById(R.id.nothingHere);
        text1 = ((TextView) hasViews.findViewById(R.id.text1));
        text2 = ((TextView) hasViews.findViewById(android.support.v4.R.id.text2));
        text3 = ((TextView) hasViews.findViewById(R.id.text3));
        grid = ((GridView) hasViews.findViewById(R.id.grid));
        list = ((ListView) hasViews.findViewById(R.id.list));
        // setup runs only after every field is assigned, because it dereferences grid and list.
        setup();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires once the root view exists, which leads to onViewChanged and then setup.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ObservedChainsGridFragment>
    {


        @Override
        public ObservedChainsGridFragment build() {
            ObservedChainsGridFragment_ fragment_ = new ObservedChainsGridFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
