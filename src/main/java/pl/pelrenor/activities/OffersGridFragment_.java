/*
 * Subclass that binds the base fragment's view fields, calls its setup once the view exists, and
 * creates instances through a fragment builder. onCreate registers this instance with its own
 * notifier. onViewCreated fires that notifier, which calls onViewChanged to look up each view by
 * id and then run setup. onDestroyView clears the references so no destroyed view is kept.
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

public final class OffersGridFragment_
    extends OffersGridFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped only around init_, so the registration lands on this
        // instance's notifier; the previous one is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView or after onDestroyView there is no content view, so lookups return
        // null.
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

    public static OffersGridFragment_ .FragmentBuilder_ builder() {
        return new OffersGridFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // All fields must be assigned before setup runs, because setup uses grid, list and the
        // text views.
        nothingHere = ((View) hasViews.findViewById(R.id.nothingHere));
        text1 = ((TextView) hasViews.findViewById(R.id.text1));
        text2 = ((TextView) hasViews.findViewById(android.support.v4.R.id.text2));
        text3 = ((TextView) hasViews.findViewById(R.id.text3));
        grid = ((GridView) hasViews.findViewById(R.id.grid));
        list = ((ListView) hasViews.findViewById(R.id.list));
        pleaseWait = ((View) hasViews.findViewById(R.id.pleaseWait));
        setup();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<OffersGridFragment_ .FragmentBuilder_, OffersGridFragment> {


        @Override
        public OffersGridFragment build() {
            // Always returns this subclass, so view binding happens; arguments set on the builder
            // become the fragment's arguments.
            OffersGridFragment_ fragment_ = new OffersGridFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
