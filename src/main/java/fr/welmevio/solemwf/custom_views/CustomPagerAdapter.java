/*
 * Supplies the pages of a tab pager: a product list page always, plus an account page when the app
 * reports the platform as available. Fragments are cached in an array sized to the page count.
 * getItem fills slots lazily, instantiateItem overwrites them with the fragment the
 * FragmentManager actually attached, and destroyItem clears them, so the cache follows the live
 * pages. Titles and icons are looked up in the activity's resources by the same position numbers.
 */
package fr.welmevio.solemwf.custom_views;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.fragments.AccountFragment;
import fr.welmevio.solemwf.fragments.ProductFragment;

public class CustomPagerAdapter extends FragmentStatePagerAdapter {
    private FragmentActivity mActivity;
    private Fragment[] fragments;

    private int mSize;

    public CustomPagerAdapter(FragmentActivity context, FragmentManager fm) {
        super(fm);

        mActivity = context;

        // The page count is fixed at construction, and with a count of 1 the pager never asks for
        // position 1, so only the product page is shown.
        if (App.getInstance().isPlatformAvailable()) {
            mSize = 2;
        } else {
            mSize = 1;
        }

        fragments = new Fragment[mSize];
    }

    @Override
    public Fragment getItem(int position) {
        if (fragments[position] == null) {
            switch (position) {
            case 0:
                fragments[position] = new ProductFragment();
                break;
            case 1:
                fragments[position] = new AccountFragment();
                break;

            default:
                fragments[position] = new Fragment();
                break;
            }
        }

        return fragments[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The superclass may return a fragment restored from saved state without calling getItem,
        // so storing its result keeps the array pointing at the fragment that is really attached.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        fragments[position] = null;
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
        case 0:
            return mActivity.getResources().getString(R.string.listemodules);
        case 1:
            return mActivity.getResources().getString(R.string.myAccount);
        }

        return "";
    }

    public Drawable getPageIcon(int position) {
        switch (position) {
        case 0:
            return ContextCompat.getDrawable(mActivity, R.drawable.product);
        case 1:
            return ContextCompat.getDrawable(mActivity, R.drawable.gearing);
        }

        return null;
    }

    /**
     * Reporting every page as gone makes notifyDataSetChanged rebuild all pages instead of keeping
     * the current fragments.
     */
    @Override
    public int getItemPosition(Object object){
        return FragmentStatePagerAdapter.POSITION_NONE;
    }
}
