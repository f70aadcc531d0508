/*
 * Opens the store page named by the Market27422_sublink resource, choosing the store by build
 * type. Amazon builds use an amzn link with a web fallback, and a toast is shown if no app id can
 * be extracted. Custom-market builds use the resolved URL, and do nothing if it is empty. Other
 * builds use a market link with a Play web fallback.
 */
package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.widget.Toast;

public class Market27422 {
	public void runIntent(Context context)  {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market27422_sublink);
		if (MarketLinks.isAmazonBuild()) {
			String appId = MarketLinks.extractAppId(sublink);
			if (appId.length() > 0) {
				String amazonAppUrl = "amzn://apps/" + appId;
				String fallbackUrl = "http://www.amazon.com/gp/mas/dl/" + appId;
				MarketLinks.openLink(context, amazonAppUrl, fallbackUrl);
				
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isCustomMarket()) {
			String marketUrl = MarketLinks.resolveMarketUrl(context, sublink);
			if (marketUrl != null && !marketUrl.equals("")) {
				MarketLinks.openLink(context, marketUrl, marketUrl);
			}
		} else {
			String gpAppUrl = "market://" + sublink;
			// details? and developer? sublinks fall back to the Play web apps path over http, dev?
			// to the same path over https, and any other sublink to the store root path.
			String fallbackUrl = sublink.startsWith("details?") || sublink.startsWith("developer?") ? 
				"http://play.google.com/store/apps/" + sublink : 
				(sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : 
					"http://play.google.com/store/" + sublink);
			MarketLinks.openLink(context, gpAppUrl, fallbackUrl);
		}
	}
}
