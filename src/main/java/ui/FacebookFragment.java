/*
 * Hosts a bottom navigation with two tabs that swap either a progress list or a link-entry
 * fragment into the activity's main_content container. The chosen tab is saved under the "fb"
 * preference key as "pluss" or "plusf" and is selected again on the next fresh creation. Text
 * shared into the activity skips that and opens the link fragment with the text as its argument.
 * As the activity's back handler, it asks before finishing the activity.
 */
package ui;

import app.download.progress.ProgressFragment;
import app.helpers.BaseFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dalvelor.videodownload.R;
import com.dalvelor.videodownload.activitys.ActivityHome;

public class FacebookFragment extends BaseFragment implements ActivityHome.BackHandler {

    private SharedPreferences prefs;
    private BottomNavigationView bottomNavigationView;
    private androidx.fragment.app.Fragment currentFragment = null;

    private void onExitConfirmed(DialogInterface dialogInterface, int i) {
        getHomeActivity().finish();
    }

    /**
     * setSelectedItemId fires the item listener, which shows the fragment; any stored value other
     * than "pluss", including the default "x", lands on the link tab.
     */
    private void restoreSelectedTab() {
        if ((this.prefs.getString("fb", "x").equals("plusf"))) {
            bottomNavigationView.setSelectedItemId(R.id.action_link);
            return;
        }
        if ((this.prefs.getString("fb", "x").equals("pluss"))) {
            bottomNavigationView.setSelectedItemId(R.id.action_down);
        } else {
            bottomNavigationView.setSelectedItemId(R.id.action_link);
        }
    }

    /**
     * Empty on purpose: the negative button only dismisses the dialog.
     */
    private static void onExitCancelled(DialogInterface dialogInterface, int i) {

    }

    @SuppressLint("NonConstantResourceId")
    private void setupBottomNav(View view) {
        bottomNavigationView = view.findViewById(R.id.bottom_navigation_fb);
        bottomNavigationView.setOnItemSelectedListener(item -> onNavItemSelected(item));
    }

    /**
     * Returning true lets the view mark the item as selected; the preference is written before the
     * fragment swap.
     */
    private boolean onNavItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_down) {
            prefs.edit().putString("fb", "pluss").apply();
            showHomeFragment();
            return true;
        } else if (itemId == R.id.action_link) {
            prefs.edit().putString("fb", "plusf").apply();
            showLinkFragment(false, null);
            return true;
        } else {
            return false;
        }
    }

    private void showHomeFragment() {
        currentFragment = new ProgressFragment();
        getHomeActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, currentFragment, "HOME")
                .commit();
        // Registers this fragment as back handler again once the progress list is shown; the link
        // path does not need to, as LinkFragment registers itself.
        getHomeActivity().registerBackHandler(this);
    }

    private void showLinkFragment(boolean fromIntent, String intentLink) {
        currentFragment = new LinkFragment();
        if (fromIntent) {
            Bundle bundle = new Bundle();
            bundle.putString("key_link", intentLink);
            currentFragment.setArguments(bundle);
        }
        getHomeActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, currentFragment, currentFragment.getTag())
                .commit();
    }

    @Override
    public void handleBack() {
        // Shows nothing when the fragment is no longer attached.
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getHomeActivity());
            builder.setTitle(getHomeActivity().getString(R.string.sair_app));
            builder.setMessage(getHomeActivity().getString(R.string.sair_app_text)).setPositiveButton(getHomeActivity().getString(R.string.sim), (dialogInterface, i) -> onExitConfirmed(dialogInterface, i)).setNegativeButton(getHomeActivity().getString(R.string.nao), (dialogInterface, i) -> onExitCancelled(dialogInterface, i));
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fb, container, false);
        // Prefs must be loaded before any tab restore or item selection reads or writes them.
        prefs = getHomeActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        setupBottomNav(root);

        android.content.Intent intent = getHomeActivity().getIntent();
        // A shared link wins over the stored tab; with restored state and no link no tab is
        // selected again, and a null intent shows nothing.
        if (intent != null) {
            String intentLink = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
            if (intentLink != null) {
                showLinkFragment(true, intentLink);
            } else {
                if (savedInstanceState == null) {
                    restoreSelectedTab();
                }
            }
        }

        getHomeActivity().registerBackHandler(this);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clears everything the superclass saved, so nothing carries into the next creation of
        // this fragment.
        outState.clear();
    }
}
