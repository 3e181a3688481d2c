/*
 * Shows a privacy page in a WebView, with a loading indicator that is hidden once the page
 * finishes; tapping ok or the background acts as a back press.
 */
package pl.pelrenor.activities;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import pl.renbetix.gazetki.Constants;
import pl.renbetix.gazetki.app.R;

@EFragment(R.layout.privacy_fragment)
public class PrivacyFragment extends Fragment {

    @ViewById protected WebView webView;
    @ViewById protected View loading;
    @ViewById protected TextView ok;

    @AfterViews
    protected void setup() {

        loading.setVisibility(View.VISIBLE);
        webView.loadUrl(Constants.SERVER + "/static/privacy.html");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // This callback can arrive after the view is destroyed, when loading may no longer
                // be set.
                if (loading != null) loading.setVisibility(View.GONE);
            }

        });
    }

    @Click
    protected void ok() {
        getActivity().onBackPressed();
    }

    @Click
    protected void background() {
        getActivity().onBackPressed();
    }

    // avoiding leak
    @Override
    public void onDestroyView() {
        // Destroyed before super.onDestroyView, while the reference is still held.
        if (webView != null) webView.destroy();
        super.onDestroyView();
    }

}
