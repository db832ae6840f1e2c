// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment library): a piece of UI whose
// view its FragmentManager creates through onCreateView and drops again.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    View view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
