package ru.taltavia.faktura.piechart.animation;

import android.animation.TimeInterpolator;

/**
 * Easing functions of the chart animations.
 */
public class Easing {

	public enum EasingOption implements TimeInterpolator {
		EaseInOutQuad {
			@Override
			public float getInterpolation(float input) {
				return input < 0.5f ? 2 * input * input : 1 - 2 * (1 - input) * (1 - input);
			}
		}
	}
}
