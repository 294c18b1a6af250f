/*
 * Fragment base that obliges every subclass to implement a no-argument refresh.
 */
package app.fragment;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public abstract void refresh();
}
