/*
 * Binds the fragment's view fields from its own content view, then runs setup once that view
 * exists. onCreate registers this fragment with its own notifier, and onViewCreated fires that
 * notifier. onViewChanged then looks up each view by id before calling setup. onDestroyView drops
 * the view references, and a nested builder creates this subclass with arguments.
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

public final class ChainsGridFragment_
    extends ChainsGridFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's notifier is current only while init_ runs, so the registration goes to
        // it; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView and after onDestroyView there is no content view, so every lookup
        // returns null.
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
        // The bound views are unusable after destruction until the next onViewChanged binds them
        // again.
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ChainsGridFragment_.FragmentBuilder_ builder() {
        return new ChainsGridFragment_.FragmentBuilder_();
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
        // setup runs only after every field is bound, so it can use any of them.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ChainsGridFragment_.FragmentBuilder_, ChainsGridFragment>
    {


        @Override
        public ChainsGridFragment build() {
            ChainsGridFragment_ fragment_ = new ChainsGridFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
