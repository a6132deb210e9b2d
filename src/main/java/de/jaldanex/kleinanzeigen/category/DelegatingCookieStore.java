/*
 * Cookie store that passes every add, clear, expiry sweep and toString straight to a wrapped
 * BasicCookieStore, and answers getCookies with the wrapped store's cookies plus those the Android
 * WebView CookieManager holds for one fixed site URL. None of these overrides touches the
 * inherited storage, so the wrapped store owns every cookie the HTTP client adds.
 */
package de.jaldanex.kleinanzeigen.category;

import android.text.TextUtils;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public final class DelegatingCookieStore extends BasicCookieStore {

    private final BasicCookieStore mDelegate;

    public DelegatingCookieStore(final BasicCookieStore delegate) {
        super();
        this.mDelegate = delegate;

    }


    @Override
    public void addCookie(final Cookie cookie) {
        this.mDelegate.addCookie(cookie);
    }

    @Override
    public void addCookies(final Cookie[] cookies) {
        this.mDelegate.addCookies(cookies);
    }

    @Override
    public void clear() {
        this.mDelegate.clear();
    }

    @Override
    public boolean clearExpired(final Date date) {
        return this.mDelegate.clearExpired(date);
    }

    @Override
    public List<Cookie> getCookies() {
        // Delegate's cookies plus the ones from the android webkit
        List<Cookie> cookieList = new ArrayList<>(this.mDelegate.getCookies());

        String cookiesString = CookieManager.getInstance().getCookie("https://www.ebay-kleinanzeigen.de");
        if(!TextUtils.isEmpty(cookiesString)) {
            for(String cookiePart : cookiesString.split("; ", -1)) {
                // Each "; "-separated part is split at its first '=', so "a=b=c" gives name "a"
                // and value "b=c"; a part without '=' uses its whole text as both name and value.
                BasicClientCookie cc = new BasicClientCookie(cookiePart.indexOf('=') < 0 ? cookiePart : cookiePart.substring(0, cookiePart.indexOf('=')), cookiePart.indexOf('=') < 0 ? cookiePart : cookiePart.substring(cookiePart.indexOf('=') + 1));
                cc.setDomain(".ebay-kleinanzeigen.de");
                cc.setPath("/");
                // The expiry is set 24 hours after each getCookies call (86,400,000 ms, within int
                // range), so the freshly built copies are never expired when read.
                cc.setExpiryDate(new Date(System.currentTimeMillis() + 24 * 3600_000));
                cc.setSecure(true);
                cookieList.add(cc);
            }
        }

        return cookieList;
    }

    @Override
    public String toString() {
        return this.mDelegate.toString();
    }
}
