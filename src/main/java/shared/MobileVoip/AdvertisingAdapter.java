/*
 * Wraps another list adapter and inserts a banner row at position 0, shifting every delegate
 * position, count, view type and enabled state by one. The banner view is chosen from the current
 * Banner held by MobileApplication's user control: a view set to GONE, an HTML WebView, or a
 * third-party AdView. The WebView and AdView are each built once per adapter and then reused.
 * Their caches record the inputs of the last load, so content is reloaded only when those inputs
 * change or, for ads with a custom refresh rate, when the refresh time has passed. Banner lookup
 * and view building happen under the shared CLock.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Date;

import net.lantetia.dialer.R;

import shared.MobileVoip.UserControl.Banner;

/**
 * Wrapper for an adapter that places a view at the top.
 *
 */
public class AdvertisingAdapter extends BaseAdapter {

    /**
     * Each adapter keeps its own AdView, banner WebView and hidden view, made with its own
     * activity, so a recreated activity does not reuse the old one's views.
     */
    private AdViewCache adViewCache = null;
    /**
     * Null until the first WebClient banner; after that the same inflated view is kept and only
     * reloaded.
     */
    private WebViewCache webViewCache = null;
    /**
     * Created on first use for a None banner and reused afterwards; GONE keeps the row from taking
     * space.
     */
    private View hiddenView;

    /**
     * Remembers the view and the base URL and HTML it was last loaded with.
     */
    private static class WebViewCache {
        private String lastBaseUrl;
        private String lastContent;
        private View cachedWebView;

        public WebViewCache(View webView, Banner.WebClientData webClientData)
        {
            cachedWebView = webView;
            lastBaseUrl = webClientData.getBaseUrl();
            lastContent = webClientData.getWebContent();
        }

        /**
         * Fresh only when both the base URL and the HTML are string-equal to the new banner data.
         */
        public boolean isFresh(Banner.WebClientData webClientData) {
            return lastBaseUrl.compareTo(webClientData.getBaseUrl())== 0 && lastContent.compareTo(webClientData.getWebContent()) == 0;
        }

        public View getCachedWebView() {
            return cachedWebView;
        }
    }

    /**
     * Remembers the AdView, the targeting values of its last request, and the time after which a
     * custom refresh rate makes it stale.
     */
    private static class AdViewCache {
        private String lastGender;
        private String lastKeywords;
        private Integer lastCustomRefreshRate;
        private Long staleTime;
        private AdView cachedAdView;

        public AdViewCache(AdView adView, String gender, String keywords, Integer customRefreshRateInSeconds)
        {
            if(customRefreshRateInSeconds != null) {
                // Stale time in epoch milliseconds; a rate of 60 gives now plus 60000. Without a
                // custom rate there is no stale time.
                staleTime = new Date().getTime() + customRefreshRateInSeconds * 1000;
            } else {
                staleTime = null;
            }
            cachedAdView = adView;
            lastGender = gender;
            lastKeywords = keywords;
            lastCustomRefreshRate = customRefreshRateInSeconds;
        }

        public boolean isFresh(String gender, String keywords, Integer customRefreshRateInSeconds) {
            Long staleTimeSinceNow = null;
            if(staleTime != null) {
                staleTimeSinceNow = new Date().getTime() - staleTime;
            }
            // Each value must match the last one, with null matching only null, and the stale time
            // must not yet have been reached; a null stale time never expires.
            return (lastGender == null ? gender == null : gender != null && lastGender.compareTo(gender) == 0)
                    && (lastKeywords == null ? keywords == null : keywords != null && lastKeywords.compareTo(keywords) == 0)
                    && (lastCustomRefreshRate == null ? customRefreshRateInSeconds == null : customRefreshRateInSeconds != null && lastCustomRefreshRate.compareTo(customRefreshRateInSeconds) == 0)
                    && (staleTimeSinceNow == null || staleTimeSinceNow < 0);
        }

        public AdView getCachedAdView() {
            return cachedAdView;
        }
    }

    private final BaseAdapter delegate;
    private final Activity activity;

    /**
     * @param adapter Wrapped adapter
     * @param activity Parameter to create an AdView object
     */
    public AdvertisingAdapter(Activity activity,
            BaseAdapter adapter) {
        this.activity = activity;
        delegate = adapter;
        // Forward all events from the delegate.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Re-notifies this adapter's own observers so the list redraws with the shifted
                // positions.
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public BaseAdapter getDelegateAdapter() { return delegate; }

    public int getCount() {
        // One extra for header.
        return delegate.getCount() + 1;
    }

    /**
     * Positions after the banner map to the delegate position minus one.
     */
    public Object getItem(int position) {
        return delegate.getItem(position - 1);
    }

    public long getItemId(int position) {
        return delegate.getItemId(position - 1);
    }

    /**
     * Builds or reuses the AdView for a third-party banner, driven by its keywords, gender and
     * refreshrate extras.
     */
    private View getAdView(final Banner banner) {
        View adView;

        String keywords = banner.getThirdPartyExtraValue("keywords");
        String gender = banner.getThirdPartyExtraValue("gender");
        String refreshRate = banner.getThirdPartyExtraValue("refreshrate");
        Integer customRefreshRateInSeconds = null;
        if(refreshRate != null) {
            try {
                // An unparsable refresh rate is logged and left null, which behaves as no custom
                // rate.
                customRefreshRateInSeconds = Integer.parseInt(refreshRate);
            } catch (Throwable e) {
                Log.e("customRefreshRateInSeconds",e.toString());
            }
        }

        // The ad is reused without a new request only when targeting is unchanged and the refresh
        // time has not passed.
        if(adViewCache != null && adViewCache.isFresh(gender, keywords, customRefreshRateInSeconds)) {
            Log.i("MobileVoip", "Use cached AdView");
            adView = adViewCache.getCachedAdView();
        }
        else
        {
            // An AdView that is already cached is reused for the new request; a new one is made
            // only the first time.
            if(adViewCache == null) {

                AdView newAdView = new AdView(activity, AdSize.BANNER, MobileApplication.instance.mUserControl.getAdMobPublisherId());

                // Only the children present right after construction are made non-focusable, along
                // with the AdView itself.
                for (int i = 0; i < newAdView.getChildCount(); i++) {
                    newAdView.getChildAt(i).setFocusable(false);
                }
                newAdView.setFocusable(false);

                // Calculate the height of the Admob banner.
                // It uses "dp" sizes (density independent pixel), i.e. it is the same on all resolutions.
                float density = activity.getResources().getDisplayMetrics().density;
                // The banner height is in dp, and scaling by density gives pixels; for example, 50
                // dp at density 1.5 is 75 px.
                int height = Math.round(AdSize.BANNER.getHeight() * density);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        height);
                newAdView.setLayoutParams(params);

                adView =  newAdView;
            }
            else {
                adView = adViewCache.getCachedAdView();
            }

            // Initiate a generic request to load it with an ad
            AdRequest request = new AdRequest();

            if(keywords != null) {
                // split on commas that are not inside quotes
                String[] keywordArray = keywords.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                for(String keyword : keywordArray) {
                    request.addKeyword(keyword);
                }
            }

            if(gender != null) {
                // Matching ignores case. Any other non-null value is sent as UNKNOWN, while a null
                // gender leaves the request without one.
                if (gender.compareToIgnoreCase("MALE") == 0) {
                    request.setGender(AdRequest.Gender.MALE);
                } else if (gender.compareToIgnoreCase("FEMALE") == 0) {
                    request.setGender(AdRequest.Gender.FEMALE);
                } else {
                    request.setGender(AdRequest.Gender.UNKNOWN);
                }
            }

            Log.i("MobileVoip", "AdView LoadAd");
            ((AdView)adView).loadAd(request);
            // Replacing the cache records the new targeting and restarts the stale timer from now.
            adViewCache = new AdViewCache((AdView)adView,gender,keywords,customRefreshRateInSeconds);
        }

        return adView;
    }

    /**
     * Keeps banner navigation inside the banner: links that do not contain the base URL open in an
     * external viewer, and the banner HTML is reloaded.
     */
    private class PopUpViewClient extends WebViewClient {
        private String baseURL;
        private String banner = null;
        private Activity activity = null;

        public PopUpViewClient(Activity parentActivity, String baseUrl, String currentBanner)
        {
            activity = parentActivity;
            baseURL = baseUrl;
            banner = currentBanner;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Links outside the banner's base URL open in a browser
            boolean bURL = false;
            // This is a substring test, so any URL that contains the base URL anywhere stays in
            // the WebView.
            if (!url.contains(baseURL))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
                // Reload the webview with the banner content
                view.loadDataWithBaseURL(baseURL,
                        banner,
                        "text/html", null, null);
                // Returning true tells the WebView not to load the URL itself.
                bURL = true;
            }
            return bURL;
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon)
        {
            // Applies the same check at every page start. The result is ignored, but an outside
            // URL still opens externally and triggers the reload.
            shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onLoadResource(WebView view, java.lang.String url) {
        }
    }

    /**
     * Builds or reuses the banner WebView the same way getAdView handles the AdView: it inflates
     * once and reloads only when the base URL or HTML differ.
     */
    private View getWebView(final Banner banner) {
        View returnView;
        if(webViewCache != null && webViewCache.isFresh(banner.getWebClientData())) {
            returnView = webViewCache.getCachedWebView();
        }
        else {
            if (webViewCache == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                returnView = inflater.inflate(R.layout.banner_webview, null);
            } else {
                returnView = webViewCache.getCachedWebView();
            }

            WebView webView = (WebView) returnView.findViewById(R.id.Banner_webview);
            webView.loadDataWithBaseURL(banner.getWebClientData().getBaseUrl(),
                    banner.getWebClientData().getWebContent(),
                    "text/html", null, null);

            WebSettings ws = webView.getSettings();
            ws.setJavaScriptCanOpenWindowsAutomatically(true);
            ws.setJavaScriptEnabled(true);

            // A fresh client per load carries the current base URL and HTML used for the link
            // check and the reload.
            webView.setWebViewClient(new PopUpViewClient(activity, banner.getWebClientData().getBaseUrl(), banner.getWebClientData().getWebContent()));
            webViewCache = new WebViewCache(returnView, banner.getWebClientData());
        }

        return returnView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View returnView = convertView;

        // Row 0 is always the banner. The lock is held while reading the current banner and
        // building its view, and it is released in finally even if that throws.
        if (position == 0) {
            CLock.getInstance().myLock();
            try
            {
                Banner banner = MobileApplication.instance.mUserControl.getCurrentBanner();

                // With no current banner, convertView is returned unchanged, which may be null or
                // a recycled row.
                if (banner == null) { return returnView;}

                // A banner type not matched by any case also leaves convertView as the result.
                switch (banner.getType()) {
                    case None:
                        if(hiddenView == null) {
                            hiddenView = new View(activity);
                            hiddenView.setVisibility(View.GONE);
                        }
                        returnView = hiddenView;
                        break;
                    case WebClient:
                        returnView = getWebView(banner);
                        break;
                    case ThirdParty:
                        returnView = getAdView(banner);
                        break;
                }
            }
            finally {CLock.getInstance().myUnlock();}
        } else {
            returnView = delegate.getView(position - 1, convertView, parent);
        }
        return returnView;
    }

    public int getViewTypeCount() {
        // Add an extra view type.
        return delegate.getViewTypeCount() + 1;
    }

    public int getItemViewType(int position) {
        // The banner gets the index one past the delegate's last type, for example 2 when the
        // delegate uses types 0 and 1, so the list never recycles a delegate row into the banner
        // position.
        return (position == 0) ? delegate.getViewTypeCount()//The last viewType
                : delegate.getItemViewType(position - 1);
    }

    public boolean areAllItemsEnabled() {
        // Return false so that isEnabled() is consulted and the banner row is not selectable.
        return false;
    }

    public boolean isEnabled(int position) {
        // Row 0 is never enabled; other rows follow the delegate at position minus one.
        return (position != 0) && delegate.isEnabled(position - 1);
    }
}
