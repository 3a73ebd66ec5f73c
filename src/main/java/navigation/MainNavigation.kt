/*
 * Adds a toolbar menu to an activity through a MenuProvider tied to the activity's lifecycle, and
 * opens the my account screen from that menu.
 */
package navigation

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import com.jaltevio.main.R
import com.jaltevio.myaccount.ui.myaccount.MyAccountFragment

/** The main screen's ways to its other screens: the toolbar's account item opens my account. */
class MainNavigation {

    fun attach(activity: AppCompatActivity) {
        activity.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) =
                menuInflater.inflate(R.menu.main_toolbar, menu)

            // Returns true only for the account item, so any other item is left unhandled here for
            // the activity or other providers.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean =
                (menuItem.itemId == R.id.myAccount).also { if (it) openMyAccount(activity) }
        }, activity)
    }

    private fun openMyAccount(activity: AppCompatActivity) = MyAccountFragment.show(activity.supportFragmentManager)
}
