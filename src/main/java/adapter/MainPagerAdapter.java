/*
 * Supplies the six pages of a FragmentPagerAdapter in positions 0 to 5: splash, register, login,
 * forgot password, activation code and language selection. getItem builds a new fragment for each
 * position it is asked for. Only the register fragment is kept, so that skipRegisterGuide can call
 * into it.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.project.xenotictracker.view.fragment.ForgotPasswordFragment;
import com.project.xenotictracker.view.fragment.GetActiveCodeFragment;
import com.project.xenotictracker.view.fragment.LanguageSelectFragment;
import com.project.xenotictracker.view.fragment.LoginFragment;
import com.project.xenotictracker.view.fragment.RegisterFragment;
import com.project.xenotictracker.view.fragment.SplashFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private RegisterFragment registerFragment;

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Fixed at 6, so the pager asks getItem only for positions 0 to 5; getItem returns null
        // for any other position.
        return 6;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Defers to the base PagerAdapter, which returns null, so pages have no titles.
        return super.getPageTitle(position);
    }

    @Override
    public Fragment getItem(int position) {

        System.out.println("item: " + position);
        switch (position){

            case 0:
                return new SplashFragment();

            case 1:

                // The register page is kept so skipRegisterGuide() can reach it. The field is only set once
                // position 1 has been created.
                registerFragment = new RegisterFragment();
                // The register, login and activation-code callbacks set in this method have empty
                // bodies, so this adapter does not act on those events.
                registerFragment.setRegisterListener(new RegisterFragment.RegisterListener() {
                    @Override
                    public void onCreated(String password, String phone) {
                    }
                });

                return registerFragment;

            case 2:
                LoginFragment fragment = new LoginFragment();
                fragment.setListener(new LoginFragment.LoginFragmentListener() {
                    @Override
                    public void onLoginSuccess() {

                    }
                });
                return fragment;

            case 3:
                return new ForgotPasswordFragment();

            case 4:
                GetActiveCodeFragment codeFragment = new GetActiveCodeFragment();
                codeFragment.setListener(new GetActiveCodeFragment.ActiveCodeListener() {
                    @Override
                    public void onVerifyClicked(String username) {

                    }
                });
                return codeFragment;

            case 5:

                return new LanguageSelectFragment(true);

            default:
                return null;

        }

    }

    @Override
    public long getItemId(int position) {
        // The base id is the position itself, which FragmentPagerAdapter uses to tag and find
        // fragments it has already added.
        return super.getItemId(position);
    }

    /**
     * Requires that getItem(1) has already run, because before that registerFragment is null.
     */
    public void skipRegisterGuide(){

        registerFragment.skipGuide();

    }

    private PageListener pageListener;

    public void setPageListener(PageListener listener){
        pageListener = listener;
    }

    public interface PageListener{

    }

}
