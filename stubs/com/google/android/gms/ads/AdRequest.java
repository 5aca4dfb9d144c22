// Stand-in for the Google Mobile Ads service, which is not rebuilt here: a request that carries
// nothing and is never sent.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Offers only build(), unlike the real Builder.
     */
    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
