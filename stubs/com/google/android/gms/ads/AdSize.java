// Stand-in for the Google Mobile Ads service, which is not rebuilt here: the banner size the code
// asks for; nothing reads it.
package com.google.android.gms.ads;

public final class AdSize {

    public static final int FULL_WIDTH = -1;

    /**
     * Takes any numbers; the real class rejects invalid sizes.
     */
    public AdSize(int width, int height) {
    }
}
