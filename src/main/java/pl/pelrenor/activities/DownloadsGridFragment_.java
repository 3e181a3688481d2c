/*
 * Subclass of DownloadsGridFragment that finds its views and fills the annotated fields, then
 * calls setup once the fragment's view exists. onCreate registers this fragment with its own
 * notifier. onCreateView keeps the inflated root so that findViewById can search it. onViewCreated
 * then fires onViewChanged, which assigns the fields and runs setup.
 */
package pl.pelrenor.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.renbetix.gazetki.app.R;

public final class DownloadsGridFragment_
    extends DownloadsGridFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only while init_ registers this fragment, then the previous
        // one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before the view is inflated and after onDestroyView.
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
        // Drops the root and every bound view, so the fragment keeps no destroyed views while it
        // waits to be recreated.
        contentView_ = null;
        grid = null;
        text1 = null;
        text2 = null;
        text3 = null;
        nothingHere = null;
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
        grid = ((GridView) hasViews.findViewById(R.id.grid));
        text1 = ((TextView) hasViews.findViewById(R.id.text1));
        text2 = ((TextView) hasViews.findViewById(android.support.v4.R.id.text2));
        text3 = ((TextView) hasViews.findViewById(R.id.text3));
        nothingHere = hasViews.findViewById(R.id.nothingHere);
        // setup runs only after all the fields are assigned, because it uses grid at once.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, DownloadsGridFragment>
    {


        @Override
        public DownloadsGridFragment build() {
            DownloadsGridFragment_ fragment_ = new DownloadsGridFragment_();
            // Always builds this subclass, so the view binding and setup still happen.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
