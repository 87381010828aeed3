// Stand-in for FragNav's FragNavController (com.ncapdevi:frag-nav), because FragNav is not on Maven Central.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * A stack of fragments in one container of a FragmentManager. The root fragment comes from the
 * {@link RootFragmentListener} when the controller is built. A push detaches the current fragment
 * and adds the new one; a pop removes the top fragment and attaches the one below it again, so it
 * comes back with its state. This stand-in keeps a single stack (tab 0).
 */
public class FragNavController {
    private static final String EXTRA_TAGS = FragNavController.class.getName() + ":TAGS";
    private static final String EXTRA_TAG_COUNT = FragNavController.class.getName() + ":TAG_COUNT";

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final ArrayList<Fragment> stack = new ArrayList<>();
    private final ArrayList<String> tags = new ArrayList<>();
    private int tagCount;

    public interface RootFragmentListener {
        Fragment getRootFragment(int index);
    }

    private FragNavController(Builder builder) {
        fragmentManager = builder.fragmentManager;
        containerId = builder.containerId;
        if (!restore(builder.savedInstanceState)) {
            if (builder.rootFragmentListener == null) {
                throw new IllegalStateException("A RootFragmentListener is needed to create the root fragment");
            }
            Fragment root = builder.rootFragmentListener.getRootFragment(0);
            String tag = newTag(root);
            fragmentManager.beginTransaction().add(containerId, root, tag).commitNow();
            stack.add(root);
            tags.add(tag);
        }
    }

    public static Builder newBuilder(@Nullable Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    /**
     * Detaches the current fragment and shows the given one on top of it.
     */
    public void pushFragment(@Nullable Fragment fragment, @Nullable FragNavTransactionOptions options) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = createTransaction(options, false);
        Fragment current = getCurrentFrag();
        if (current != null) {
            transaction.detach(current);
        }
        String tag = newTag(fragment);
        transaction.add(containerId, fragment, tag);
        transaction.commit();
        stack.add(fragment);
        tags.add(tag);
    }

    /**
     * Removes the top fragment and attaches the one below it again. At the root nothing happens
     * and false is returned.
     */
    public boolean popFragment(@Nullable FragNavTransactionOptions options) {
        if (stack.size() <= 1) {
            return false;
        }
        FragmentTransaction transaction = createTransaction(options, true);
        Fragment top = stack.remove(stack.size() - 1);
        tags.remove(tags.size() - 1);
        transaction.remove(top);
        transaction.attach(stack.get(stack.size() - 1));
        transaction.commit();
        return true;
    }

    public boolean isRootFragment() {
        return stack.size() <= 1;
    }

    @Nullable
    public Fragment getCurrentFrag() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Saves the tags of the stack, so a controller built with this bundle finds the fragments the
     * FragmentManager restored.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putStringArrayList(EXTRA_TAGS, new ArrayList<>(tags));
        outState.putInt(EXTRA_TAG_COUNT, tagCount);
    }

    private boolean restore(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return false;
        }
        ArrayList<String> savedTags = savedInstanceState.getStringArrayList(EXTRA_TAGS);
        if (savedTags == null) {
            return false;
        }
        tagCount = savedInstanceState.getInt(EXTRA_TAG_COUNT);
        for (String tag : savedTags) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                stack.add(fragment);
                tags.add(tag);
            }
        }
        return !stack.isEmpty();
    }

    private FragmentTransaction createTransaction(@Nullable FragNavTransactionOptions options, boolean pop) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (options != null) {
            if (pop) {
                transaction.setCustomAnimations(options.popEnterAnimation, options.popExitAnimation);
            } else {
                transaction.setCustomAnimations(options.enterAnimation, options.exitAnimation);
            }
            transaction.setTransitionStyle(options.transitionStyle);
        }
        return transaction;
    }

    private String newTag(Fragment fragment) {
        return fragment.getClass().getName() + ":" + (tagCount++);
    }

    public static final class Builder {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private RootFragmentListener rootFragmentListener;

        private Builder(@Nullable Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        /**
         * The listener gives the root fragment; this stand-in keeps one stack, so only index 0 is
         * asked for, whatever numberOfTabs says.
         */
        public Builder rootFragmentListener(RootFragmentListener rootFragmentListener, int numberOfTabs) {
            this.rootFragmentListener = rootFragmentListener;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }
}
