package com.talvirix.mealtemple.ui.home.adpater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of titled fragments for a ViewPager with tabs. Fragments may be added after the adapter
 * is set on the pager; the caller then calls notifyDataSetChanged().
 */
public class MenuStoreFragmentsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Both lists stay index-aligned, so the title at position n names the fragment at position n.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public MenuStoreFragmentsPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    /**
     * After the adapter is set on a pager, call notifyDataSetChanged() once adding is done, so the
     * pager learns the new count.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Every page counts as changed, so notifyDataSetChanged() rebuilds the pages' views (the order
     * tabs refresh this way).
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
