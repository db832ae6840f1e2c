// Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment library): creates a
// fragment's view with the host activity's inflater when it is shown, and drops it when removed.
package androidx.fragment.app;

import android.view.ViewGroup;

public class FragmentManager {
    private final FragmentActivity host;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    void createView(Fragment fragment, ViewGroup container) {
        fragment.view = fragment.onCreateView(host.getLayoutInflater(), container, null);
        container.addView(fragment.view);
    }

    void destroyView(Fragment fragment, ViewGroup container) {
        container.removeView(fragment.view);
        fragment.view = null;
    }
}
