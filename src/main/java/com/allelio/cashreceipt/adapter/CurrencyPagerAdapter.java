package com.allelio.cashreceipt.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.settings.ReceiptListFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class CurrencyPagerAdapter extends FragmentPagerAdapter {

    public final ArrayList<WeakReference<Fragment>> fragmentRefs;
    private final FragmentManager fragmentManager;
    private final ReceiptDatabase database;


    /**
     * @param fm FragmentManager for displaying fragments in the pager
     */
    public CurrencyPagerAdapter(final FragmentManager fm) {
        super(fm);

        this.fragmentManager = fm;
        this.fragmentRefs = new ArrayList<>();
        this.database = ReceiptDatabase.getInstance(ThisApp.getContext());

        // One empty slot per book, so the page count equals the book count fixed at construction
        // time.
        int b_count = this.database.countBooks();
        for (int idx = 0; idx < b_count; ++idx) {
            // Slots start empty; getFragment returns null until the page is instantiated.
            this.fragmentRefs.add(new WeakReference<Fragment>(null));
        }
    }


    /**
     * Return a ReceiptListFragment for the specified index.
     */
    @Override
    public Fragment getItem(final int index) {
        return ReceiptListFragment.newInstance(index);
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // The cast assumes every page is a Fragment, which holds because getItem(int) always returns
        // one.
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);

        // Remember the fragment shown at this position.
        this.fragmentRefs.set(position, new WeakReference<>(fragment));

        return fragment;
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        super.destroyItem(container, position, object);
    }


    /**
     * Return the title of the receipt book specified by the position in the tab list.
     */
    @Override
    public CharSequence getPageTitle(final int index) {
        return this.database.getBookName(this.database.getBookByIndex(index));
    }


    /**
     * Get the number of receipt book tabs to display.
     */
    @Override
    public int getCount() {
        return this.fragmentRefs.size();
    }


    /**
     * Get a fragment which is mapped to the specified tab.
     * @param tab Identifies the tab that contains the fragment you want.
     * @return the fragment for the tab or null if none.
     */
    public Fragment getFragment(final int tab) {
        // Throws IndexOutOfBoundsException for a tab outside 0..size-1, including after
        // clearFragments.
        return this.fragmentRefs.get(tab).get();
    }


    /**
     * Clear the internal list of page fragments.
     */
    public void clearFragments() {
        // Fragments already collected, or of another type, are skipped; a failure removing one is
        // printed and does not stop the loop.
        final int f_count = this.fragmentRefs.size();

        for (int idx = 0; idx < f_count; ++idx) {
            final Fragment frag = getFragment(idx);
            if (frag != null) {
                if (frag instanceof ReceiptListFragment) {
                    try {
                        if (this.fragmentManager != null) {
                            this.fragmentManager.beginTransaction().remove(frag).commitNow();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // After this the page count is zero until a new adapter is built.
        this.fragmentRefs.clear();
    }
}
