/*
 * Binds the layout's views into the fields inherited from OfferActivity and offers builders that
 * start this activity. During onCreate the instance makes its own notifier the static current one,
 * registers itself on it, runs super.onCreate, then puts the previous notifier back. Every
 * setContentView overload fires that notifier, which calls onViewChanged, so the fields are filled
 * whenever content is set or replaced. IntentBuilder_ aims an intent at this class and chooses how
 * to launch it by what it was built from: a Context, a platform Fragment or a support Fragment.
 */
package pl.pelrenor.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.view.ObserveStar;

public final class OfferActivity_ extends OfferActivity implements HasViews, OnViewChangedListener {

    /**
     * Owned by this instance; listeners registered while it is the current notifier attach here
     * and nowhere else.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come before init_, because the static register call adds the listener to
        // whichever notifier is current at that moment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The listener is registered before this call, so any setContentView made inside
        // super.onCreate already reaches onViewChanged and fills the fields.
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier stops later registrations elsewhere from landing on this
        // instance's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying only after the layout is attached lets the lookups in onViewChanged find the
        // new views; calling setContentView again binds the fields afresh.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public android.view.View findViewById(int id) {
        // HasViews takes the plain View form of the platform's generic lookup.
        return super.findViewById(id);
    }

    /**
     * Each factory returns a fresh builder; the fragment forms take their context from the
     * fragment's activity.
     */
    public static OfferActivity_.IntentBuilder_ intent(Context context) {
        return new OfferActivity_.IntentBuilder_(context);
    }

    public static OfferActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new OfferActivity_.IntentBuilder_(fragment);
    }

    public static OfferActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new OfferActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each id is looked up and cast; an absent id leaves the field null, and a view of another
        // type throws ClassCastException.
        pager = ((ViewPager) hasViews.findViewById(R.id.pager));
        handle = ((TextView) hasViews.findViewById(R.id.handle));
        drawer = ((SlidingDrawer) hasViews.findViewById(R.id.drawer));
        dates = ((TextView) hasViews.findViewById(R.id.dates));
        title = ((TextView) hasViews.findViewById(android.support.v4.R.id.title));
        share = ((Button) hasViews.findViewById(R.id.share));
        download_page = ((Button) hasViews.findViewById(R.id.download_page));
        download = ((Button) hasViews.findViewById(R.id.download));
        observe = ((ObserveStar) hasViews.findViewById(R.id.observe));
        cover = ((ImageView) hasViews.findViewById(R.id.cover));
        // These four navigation views stay plain View with no cast, so any widget type works for
        // them.
        toFirst = hasViews.findViewById(R.id.toFirst);
        toLast = hasViews.findViewById(R.id.toLast);
        next10 = hasViews.findViewById(R.id.next10);
        prev10 = hasViews.findViewById(R.id.prev10);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<pl.pelrenor.activities.OfferActivity_.IntentBuilder_> {

        /**
         * At most one of these two is set, by the matching constructor; the Context constructor
         * leaves both null.
         */
        private android.app.Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, OfferActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), OfferActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), OfferActivity_.class);
            fragmentSupport = fragment;
        }

        /**
         * Launch precedence: support fragment first, then platform fragment, then an Activity
         * context, so the result goes back to whichever of these started it. The support fragment
         * path passes no lastOptions. A non-Activity context cannot receive a result, so it starts
         * the intent plainly and the request code is dropped.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the builder's context whichever launch branch ran.
            return new PostActivityStarter(context);
        }

    }

}
