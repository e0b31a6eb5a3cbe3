/*
 * Maps animation progress in three straight pieces: a rise to about 1.2 by 0.72, a drop to 0.9 by
 * 0.89, then a climb to 1.0.
 */
package com.torrono.nldmx;

import android.view.animation.Interpolator;

public class CustomInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float x) {
        if (x < 0.7222f) {
            return x * 1.2f * 1.3846f;
        }
        else if (x < 0.8889f) {
            return x * (-1.8f) + 2.5f;
        }
        return x * 0.9f + 0.1f;
    }
}
