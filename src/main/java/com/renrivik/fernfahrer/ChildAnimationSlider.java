package com.renrivik.fernfahrer;

import android.view.View;

import com.daimajia.slider.library.Animations.BaseAnimationInterface;

/**
 * Slide animation of the main screen's banner: the description bar of a slide is hidden while the
 * slides change and fades in once the next slide is in place.
 */
public class ChildAnimationSlider implements BaseAnimationInterface {

    //region CONSTANTS
    private static final long FADE_IN_DURATION = 400;
    //endregion

    @Override
    public void onPrepareCurrentItemLeaveScreen(View current) {
        hideDescription(current);
    }

    @Override
    public void onPrepareNextItemShowInScreen(View next) {
        hideDescription(next);
    }

    @Override
    public void onCurrentItemDisappear(View view) {
        hideDescription(view);
    }

    @Override
    public void onNextItemAppear(View view) {
        View description = findDescription(view);
        // The slider reports a page at rest more than once; a bar that is already shown (or
        // fading in) is left alone so it does not flicker.
        if (description == null || description.getVisibility() == View.VISIBLE) {
            return;
        }
        description.setAlpha(0f);
        description.setVisibility(View.VISIBLE);
        description.animate().alpha(1f).setDuration(FADE_IN_DURATION).start();
    }

    private static void hideDescription(View slide) {
        View description = findDescription(slide);
        if (description == null) {
            return;
        }
        description.animate().cancel();
        description.setVisibility(View.INVISIBLE);
    }

    /**
     * The description bar of a TextSliderView, or null for a null slide or a slide without one.
     */
    private static View findDescription(View slide) {
        if (slide == null) {
            return null;
        }
        return slide.findViewById(com.daimajia.slider.library.R.id.description_layout);
    }
}
