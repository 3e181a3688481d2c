/*
 * Binds the menu screen's widgets into the fields inherited from MenuFragment. During onCreate,
 * init_ registers this fragment with a private OnViewChangedNotifier. onCreateView provides the
 * root view, and onViewCreated fires that notifier, so onViewChanged looks up each widget by id
 * and then calls setup. onDestroyView releases the root view and the same widget fields. builder()
 * returns a FragmentBuilder_, whose build creates this subclass with the builder's arguments.
 */
package pl.pelrenor.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.renbetix.gazetki.app.R;

public final class MenuFragment_ extends MenuFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Root view kept from onCreateView; findViewById searches inside it, so lookups return null
     * before the view exists and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes onViewChangedNotifier_ the current notifier and returns the
        // previous one, so the registration made in init_ lands in this fragment's notifier.
        // Restoring the previous notifier afterwards stops later registrations elsewhere from
        // landing here.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Registration happens before super.onCreate and while the replacement notifier is still
        // in place.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        // Implements the HasViews lookup that onViewChanged receives, scoping each search to this
        // fragment's own root view.
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view from the superclass takes precedence; the menu layout is inflated only when it
        // returns null. attachToRoot is false because the fragment machinery attaches the returned
        // view to the container itself.
        contentView_ =
                super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ =
                    inflater.inflate(R.layout.menu, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these after super.onDestroyView means the fragment holds no part of the old
        // view hierarchy while it has no view; onViewChanged assigns them again when a new view is
        // created.
        contentView_ = null;
        chains = null;
        offers = null;
        downloaded = null;
        observed = null;
        header_text = null;
        header = null;
        functions = null;
        filter = null;
        order = null;
        scroll = null;
        orderPane = null;
        filterPane = null;
        categories = null;
        queryField = null;
        orderNewest = null;
        orderAlpha = null;
        clear = null;
        moreButton = null;
        more = null;
        morePane = null;
        setViewed = null;
        privacy = null;
        dontShowOld = null;
        loadSmall = null;
        showNews = null;
        rememberSort = null;
        showOnlyMyNews = null;
        share = null;
        rate = null;
        info = null;
        infoPane = null;
        emailUs = null;
        no_net = null;
        normal_header = null;
        appVersion = null;
        my = null;
        myTick = null;
        resetLocatin = null;
        resetKnown = null;
        debug = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass has handled the new view and invokes the listener registered
        // in onCreate, which binds the widgets.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the layout element with that id has the named widget type; a different
        // type throws ClassCastException, while an id absent from the view leaves the field null.
        chains = (Button) hasViews.findViewById(R.id.chains);
        offers = (Button) hasViews.findViewById(R.id.offers);
        downloaded = (Button) hasViews.findViewById(R.id.downloaded);
        observed = (Button) hasViews.findViewById(R.id.observed);
        header_text = (TextView) hasViews.findViewById(R.id.header_text);
        header = hasViews.findViewById(R.id.header);
        functions = hasViews.findViewById(R.id.functions);
        filter = (Button) hasViews.findViewById(R.id.filter);
        order = (Button) hasViews.findViewById(R.id.order);
        scroll = (ScrollView) hasViews.findViewById(R.id.scroll);
        orderPane = hasViews.findViewById(R.id.orderPane);
        filterPane = hasViews.findViewById(R.id.filterPane);
        categories = (LinearLayout) hasViews.findViewById(R.id.categories);
        queryField = (EditText) hasViews.findViewById(R.id.queryField);
        orderNewest = (RadioButton) hasViews.findViewById(R.id.orderNewest);
        orderAlpha = (RadioButton) hasViews.findViewById(R.id.orderAlpha);
        clear = (ImageView) hasViews.findViewById(R.id.clear);
        moreButton = (Button) hasViews.findViewById(R.id.moreButton);
        more = hasViews.findViewById(R.id.more);
        morePane = hasViews.findViewById(R.id.morePane);
        setViewed = (Button) hasViews.findViewById(R.id.setViewed);
        privacy = (Button) hasViews.findViewById(R.id.privacy);
        dontShowOld = (CheckBox) hasViews.findViewById(R.id.dontShowOld);
        loadSmall = (CheckBox) hasViews.findViewById(R.id.loadSmall);
        showNews = (CheckBox) hasViews.findViewById(R.id.showNews);
        rememberSort = (CheckBox) hasViews.findViewById(R.id.rememberSort);
        showOnlyMyNews = (CheckBox) hasViews.findViewById(R.id.showOnlyMyNews);
        share = (Button) hasViews.findViewById(R.id.share);
        rate = (Button) hasViews.findViewById(R.id.rate);
        info = (Button) hasViews.findViewById(R.id.info);
        infoPane = (TextView) hasViews.findViewById(R.id.infoPane);
        emailUs = (Button) hasViews.findViewById(R.id.emailUs);
        no_net = hasViews.findViewById(R.id.no_net);
        normal_header = hasViews.findViewById(R.id.normal_header);
        appVersion = (TextView) hasViews.findViewById(R.id.appVersion);
        my = hasViews.findViewById(R.id.my);
        myTick = (TextView) hasViews.findViewById(R.id.myTick);
        resetLocatin = (Button) hasViews.findViewById(R.id.resetLocatin);
        resetKnown = (Button) hasViews.findViewById(R.id.resetKnown);
        debug = hasViews.findViewById(R.id.debug);
        // setup runs only after every field above has been assigned, so it may use any of them.
        setup();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, MenuFragment> {

        @Override
        public MenuFragment build() {
            MenuFragment_ fragment_ =
                    new MenuFragment_();
            // args is the bundle collected by the builder. The instance is declared as
            // MenuFragment but is this subclass, so the view binding above takes place.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
