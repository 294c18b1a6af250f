package app.queue2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garlevan.android.tikapp.activities.NorlarixActivity

/**
 * The week's timetable of the user that frag edits, drawn over the whole screen.
 */
class TimetableFragment : Fragment() {

    var frag: UserDetailFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val router = (activity as? NorlarixActivity)?.routerData()
        return UserDetailFragment.TimetableView(context, frag?.getUser() ?: return null, router)
    }
}
