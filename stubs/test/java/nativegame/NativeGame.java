// Stand-in for the C++ game (not part of this repository), as a Robolectric shadow of MobileLib: it
// receives every native callback, records it as "name(arg, ...)" in the order heard and prints one
// line for it. Runs and tests read each job's result from this record.
package nativegame;

import com.tornerix.mobilelib.MobileLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(MobileLib.class)
public class NativeGame {

    private static final List<String> heard = new ArrayList<String>();

    /** What the game heard so far, in order. */
    public static synchronized List<String> calls() {
        return new ArrayList<String>(heard);
    }

    public static synchronized void clear() {
        heard.clear();
    }

    private static synchronized void hear(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
            line.append(i > 0 ? ", " : "").append(args[i]);
        heard.add(line.append(')').toString());
        System.out.println("native: " + line);
    }

    @Implementation
    protected static void adManagerOnAdFinished(String adProvider, boolean isOfferWall) {
        hear("adManagerOnAdFinished", adProvider, isOfferWall);
    }

    @Implementation
    protected static void facebookOnLoginStateChanged(int newStatus) {
        hear("facebookOnLoginStateChanged", newStatus);
    }

    @Implementation
    protected static void facebookOnPostStateChanged(int state) {
        hear("facebookOnPostStateChanged", state);
    }

    @Implementation
    protected static void facebookSetPlayerInfo(String name, String id) {
        hear("facebookSetPlayerInfo", name, id);
    }

    @Implementation
    protected static void googlePlayGamesOnAchievementStateChanged(String achievementId, int state) {
        hear("googlePlayGamesOnAchievementStateChanged", achievementId, state);
    }

    @Implementation
    protected static void googlePlayGamesOnLeaderboardStateChanged(String leaderboardId, int state) {
        hear("googlePlayGamesOnLeaderboardStateChanged", leaderboardId, state);
    }

    @Implementation
    protected static void googlePlayGamesOnLoginStateChanged(int newStatus) {
        hear("googlePlayGamesOnLoginStateChanged", newStatus);
    }

    @Implementation
    protected static void googlePlayGamesSetPlayerInfo(String name, String idInGame) {
        hear("googlePlayGamesSetPlayerInfo", name, idInGame);
    }

    @Implementation
    protected static void googlePlayStoreOnConsumeFinished(String productId, int state) {
        hear("googlePlayStoreOnConsumeFinished", productId, state);
    }

    @Implementation
    protected static void googlePlayStoreOnPurchaseFinished(String productId, int type, String purchaseTime,
            String purchaseToken) {
        hear("googlePlayStoreOnPurchaseFinished", productId, type, purchaseTime, purchaseToken);
    }

    @Implementation
    protected static void googlePlayStoreOnQueryFinished(int type, int state) {
        hear("googlePlayStoreOnQueryFinished", type, state);
    }

    @Implementation
    protected static void googlePlayStoreOnSkuDetail(String productId, String productTitle, String productDesc,
            String productPrice) {
        hear("googlePlayStoreOnSkuDetail", productId, productTitle, productDesc, productPrice);
    }

    @Implementation
    protected static void googlePlayStoreOnSkuOwned(String productId) {
        hear("googlePlayStoreOnSkuOwned", productId);
    }

    @Implementation
    protected static void notificationOnNotificationReceived(boolean received, String payload, String title,
            String message, boolean fromBadge) {
        hear("notificationOnNotificationReceived", received, payload, title, message, fromBadge);
    }

    @Implementation
    protected static void onPause() {
        hear("onPause");
    }

    @Implementation
    protected static void onResume() {
        hear("onResume");
    }

    @Implementation
    protected static void onScreenKeyboardOnClosed(String text, boolean canceled) {
        hear("onScreenKeyboardOnClosed", text, canceled);
    }

    @Implementation
    protected static void twitterOnLoginStateChanged(int newStatus) {
        hear("twitterOnLoginStateChanged", newStatus);
    }

    @Implementation
    protected static void twitterOnPostStateChanged(int state) {
        hear("twitterOnPostStateChanged", state);
    }

    @Implementation
    protected static void utilsOnSystemMessageBoxClosed(int buttonId) {
        hear("utilsOnSystemMessageBoxClosed", buttonId);
    }
}
