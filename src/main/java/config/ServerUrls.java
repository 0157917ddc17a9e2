package config;

import android.content.Context;

import com.lab.PhotoLabEffects.R;

/** The server addresses, from the string array server_urls; urls[7] is the config address. */
public class ServerUrls {
    public static String[] urls;

    public static void init(Context context) {
        urls = context.getResources().getStringArray(R.array.server_urls);
    }
}
