// Stand-in for FragNav's FragNavTransactionOptions (com.ncapdevi:frag-nav), because FragNav is not on Maven Central.
package com.ncapdevi.fragnav;

/**
 * Animations and transition style used by {@link FragNavController} when it pushes or pops a
 * fragment.
 */
public class FragNavTransactionOptions {
    /**
     * FragNav's options also hold shared elements, a transition, breadcrumb titles and state-loss
     * and reordering flags; this stub keeps only the transition style and four animations.
     */
    final int transitionStyle;
    final int enterAnimation;
    final int exitAnimation;
    final int popEnterAnimation;
    final int popExitAnimation;

    private FragNavTransactionOptions(Builder builder) {
        transitionStyle = builder.transitionStyle;
        enterAnimation = builder.enterAnimation;
        exitAnimation = builder.exitAnimation;
        popEnterAnimation = builder.popEnterAnimation;
        popExitAnimation = builder.popExitAnimation;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int transitionStyle;
        private int enterAnimation;
        private int exitAnimation;
        private int popEnterAnimation;
        private int popExitAnimation;

        private Builder() {
        }

        public Builder transitionStyle(int transitionStyle) {
            this.transitionStyle = transitionStyle;
            return this;
        }

        public Builder customAnimations(int enterAnimation, int exitAnimation, int popEnterAnimation, int popExitAnimation) {
            this.enterAnimation = enterAnimation;
            this.exitAnimation = exitAnimation;
            this.popEnterAnimation = popEnterAnimation;
            this.popExitAnimation = popExitAnimation;
            return this;
        }

        public FragNavTransactionOptions build() {
            return new FragNavTransactionOptions(this);
        }
    }
}
