/*
 * Exposes R.styleable.AspectRatioImageView through a holder class whose private constructors
 * prevent instantiation.
 */
package com.jalrora.eminemluckyyou;

/**
 * Styleable attribute arrays read by the app's views.
 */
public final class AttrResources {

    private AttrResources() {
    }

    public static final class Styleable {

        /**
         * Index 0 fit flags, 1 heightRatio, 2 anchor view id, 3 widthRatio (attrs.xml declares
         * them in that order).
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
