package ads;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;

/** Tells the handler, with message 123, that its banner has loaded. */
public class BannerAdListener extends AdListener {
    private final Handler handler;

    public BannerAdListener(Activity activity, Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onAdLoaded() {
        handler.sendEmptyMessage(123);
    }
}
