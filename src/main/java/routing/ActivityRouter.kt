package routing

import androidx.navigation.NavController

/** Routes within the main screen through its nav host's controller, once attached. */
class ActivityRouter {
    var navController: NavController? = null
        private set

    fun attach(navController: NavController) {
        this.navController = navController
    }
}
