/*
 * Opens a store page for the link suffix in the Market56653_sublink string resource, and
 * MarketLinks decides which form of link to build. An alternate-store build needs an app id taken
 * from the suffix and shows a toast when there is none. A custom-market build opens the resolved
 * URL and does nothing when that URL is null or empty.
 */
package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.widget.Toast;

//==========================================
public class Market56653
{
  public void runIntent(Context context)
  {
    String sublink = context.getApplicationContext().getResources().getString(R.string.Market56653_sublink);
    if(MarketLinks.isAmazonBuild()) {
      String sAppID = MarketLinks.extractAppId(sublink);
      if(sAppID.length() > 0)
        MarketLinks.openLink(context, "amzn://apps/" + sAppID, "http://www.amazon.com/gp/mas/dl/" + sAppID);
      else
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
    else if(MarketLinks.isCustomMarket()) {
      String link = MarketLinks.resolveMarketUrl(context, sublink);
      if(null != link && !link.equals("")) {
        MarketLinks.openLink(context, link, link);
      }
    }
    else
    {
      String nativeLink = "";
      String webLink = "";

      nativeLink = "market://" + sublink;
      if(sublink.startsWith("details?") || sublink.startsWith("developer?"))
        webLink = "http://play.google.com/store/apps/" + sublink;
      else if(sublink.startsWith("dev?"))
        webLink = "https://play.google.com/store/apps/" + sublink;
      else
        webLink = "http://play.google.com/store/" + sublink;

      MarketLinks.openLink(context, nativeLink, webLink);
    }
  }
}

//==========================================
