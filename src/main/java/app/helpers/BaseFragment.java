/*
 * Fragment base that assumes an ActivityHome host; both accessors cast, so any other host throws
 * ClassCastException.
 */
package app.helpers;

import androidx.fragment.app.Fragment;

import com.dalvelor.videodownload.MaxApp;
import com.dalvelor.videodownload.activitys.ActivityHome;

public class BaseFragment extends Fragment {

    public ActivityHome getHomeActivity() {
        return (ActivityHome) getActivity();
    }

    protected MaxApp getMaxApp() {
        return (MaxApp) getHomeActivity().getApplication();
    }
}
