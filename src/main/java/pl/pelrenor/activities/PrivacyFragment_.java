/*
 * Wraps PrivacyFragment so its views and click handlers are bound automatically after the layout
 * exists. onCreate registers this fragment with its own notifier, onCreateView supplies the
 * content view (inflating privacy_fragment when the superclass returns none), and onViewCreated
 * fires onViewChanged. That callback looks up webView, loading, ok and the background through
 * findViewById, attaches the click handlers and then calls setup(). onDestroyView drops all view
 * references, and FragmentBuilder_ builds instances of this subclass with the collected arguments.
 */
package pl.pelrenor.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.renbetix.gazetki.app.R;

public final class PrivacyFragment_ extends PrivacyFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this fragment's notifier the current one means the registration in init_ lands in
        // it; restoring the previous notifier afterwards leaves any enclosing component's notifier
        // untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView or after onDestroyView there is no content view, so any lookup then
        // yields null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass wins; the layout is inflated only as a fallback, with
        // attachToRoot false because the fragment manager adds the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.privacy_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment object can outlive its view, for example on the back stack, so these
        // references are cleared to let the destroyed views be collected.
        contentView_ = null;
        webView = null;
        loading = null;
        ok = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView has set contentView_, so the lookups in onViewChanged
        // through this fragment's findViewById find the inflated views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        webView = ((WebView) hasViews.findViewById(R.id.web_view));
        loading = hasViews.findViewById(R.id.loading);
        ok = ((TextView) hasViews.findViewById(R.id.ok));
        // The background view is kept only long enough to attach its click handler and is not
        // stored in a field.
        View Background = hasViews.findViewById(R.id.background);
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PrivacyFragment_.this.ok();
                }
            });
        }
        if (Background != null) {
            Background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PrivacyFragment_.this.background();
                }
            });
        }
        // setup() runs last, after the fields are bound and listeners attached; any field may
        // still be null if the layout lacks that id.
        setup();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, PrivacyFragment> {


        @Override
        public PrivacyFragment build() {
            // Building the subclass rather than PrivacyFragment itself is what gives the fragment
            // the view binding above.
            PrivacyFragment_ fragment_ = new PrivacyFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
