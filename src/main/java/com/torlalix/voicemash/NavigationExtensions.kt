/*
 * Keeps one NavHostFragment per bottom-navigation menu item, each with its own navigation graph,
 * and switches between them by attaching and detaching instead of recreating them.
 * setupWithNavController creates or reuses the hosts, shows the selected one, and then installs
 * the selection, reselection and back-stack listeners. These listeners share graphIdToTagMap,
 * selectedItemTag and isOnFirstFragment. Switching to any item other than the first pushes a
 * back-stack entry named after the first item's tag, so back returns to the first item. The
 * returned LiveData holds the NavController of the host now shown.
 */
package com.torlalix.voicemash

import android.content.Intent
import android.os.Bundle
import android.util.SparseArray

import androidx.lifecycle.LiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData

fun BottomNavigationView.setupWithNavController(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
): LiveData<NavController> {
    // Maps each graph's root id to its fragment tag. Lookups by menu item id work only because
    // menu item ids are expected to equal graph ids.
    val graphIdToTagMap = SparseArray<String>()
    var selectedNavController   = MutableLiveData<NavController>()

    // Stays 0 if navGraphIds is empty.
    var firstFragmentGraphId = 0
    //把底部导航里的每个menu item都对应创建一个NavHostFragment
    navGraphIds.forEachIndexed { index, navGraphId ->
        val fragmentTag = getFragmentTag(index)

        val navHostFragment =
            obtainNavHostFragment(fragmentManager, fragmentTag, navGraphId, containerId)

        // Readable right away because obtainNavHostFragment commits with commitNow, so the graph
        // is already set.
        val graphId = navHostFragment.navController.graph.id

        if(index==0){
            firstFragmentGraphId = graphId
        }
        graphIdToTagMap[graphId] = fragmentTag

        // A host is shown only when the selected menu item id equals its graph id.
        if(this.selectedItemId == graphId ){
             selectedNavController.value = navHostFragment.navController
             attachNavHostFragment(fragmentManager, navHostFragment,index ==0) //第一个fragment
        }else{
             detachNavHostFragment(fragmentManager, navHostFragment)
        }

    }
    // Null when the selected item id matches no graph.
    var selectedItemTag = graphIdToTagMap[this.selectedItemId]
    val firstFragmentTag = graphIdToTagMap[firstFragmentGraphId]
    // Read by the back-stack listener to decide whether to move the selection back to the first
    // item.
    var isOnFirstFragment = selectedItemTag == firstFragmentTag

    setOnNavigationItemSelectedListener { item ->
        if (fragmentManager.isStateSaved) {
            false
        } else {
            val newlySelectedItemTag = graphIdToTagMap[item.itemId]
            if (selectedItemTag != newlySelectedItemTag) {
                // Pops the earlier tab-switch entry, if any, which reattaches the first host, so
                // the stack holds at most one such entry.
                fragmentManager.popBackStack(firstFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                val selectedFragment =
                    fragmentManager.findFragmentByTag(newlySelectedItemTag) as NavHostFragment

                // Selecting the first item needs no transaction, because the pop above has already
                // restored it.
                if (firstFragmentTag != newlySelectedItemTag) {

                    fragmentManager.beginTransaction().apply {
                        // 设置切换动画
                        setCustomAnimations(
                            R.anim.nav_default_enter_anim,
                            R.anim.nav_default_exit_anim,
                            R.anim.nav_default_pop_enter_anim,
                            R.anim.nav_default_pop_exit_anim
                        )
                        attach(selectedFragment)
                        setPrimaryNavigationFragment(selectedFragment) //navHostFragment设置为primary

                        var size = graphIdToTagMap.size()
                        for (i in 0 until size) {
                            if(graphIdToTagMap.valueAt(i) != newlySelectedItemTag){
                                val fragment = fragmentManager.findFragmentByTag(firstFragmentTag)!!
                                detach(fragment)//分离第一个fragment
                            }
                        }
                        // Named with the first tag so that the pop above and isOnBackStack can
                        // find this entry.
                        addToBackStack(firstFragmentTag)
                        // 允许重排序
                        setReorderingAllowed(true)
                        commit()
                    }
                }
                selectedItemTag=newlySelectedItemTag
                isOnFirstFragment = selectedItemTag ==firstFragmentTag
                selectedNavController.value = selectedFragment.navController
                // 返回true，底部的menu item高亮
                true
            } else {
                // 返回false，底部的menu item不会被高亮显示
                false
            }
        }
    }
    setupItemReselected(graphIdToTagMap, fragmentManager)
    // Runs after the listeners are installed, so a deep link that changes selectedItemId switches
    // hosts through the selection listener.
    setupDeepLinks(navGraphIds, fragmentManager, containerId, intent)
    // 回退栈变化时，若第一个fragment已不在回退栈中，则切回第一个menu item
    val onBackStackChangedListener=object :FragmentManager.OnBackStackChangedListener{
        override fun onBackStackChanged() {
            // When back pops the tab-switch entry, selection is set to the first item. That fires
            // the selection listener, which finds the first tag, commits nothing and updates
            // isOnFirstFragment.
            if(!isOnFirstFragment && !fragmentManager.isOnBackStack(firstFragmentTag)){
                this@setupWithNavController.selectedItemId = firstFragmentGraphId
            }
            // A controller without a current destination navigates to its own graph, which shows
            // the start destination again.
            selectedNavController.value?.let { navController->
                if(navController.currentDestination==null){
                    navController.navigate(navController.graph.id,null)
                }
            }
        }

    }
    fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)
    return selectedNavController
}





/**
 * Reuses the existing hosts by tag. Every host whose controller handles the intent moves the
 * selection to its graph, so the last such host wins.
 */
private fun BottomNavigationView.setupDeepLinks(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
) {
    navGraphIds.forEachIndexed { index, navGraphId ->

        val fragmentTag = getFragmentTag(index)
        val navHostFragment =
            obtainNavHostFragment(fragmentManager, fragmentTag, navGraphId, containerId)
        // Handle deep link
        if (navHostFragment.navController.handleDeepLink(intent)
            && selectedItemId != navHostFragment.navController.graph.id) {
            selectedItemId =
                navHostFragment.navController.graph.id
        }
    }
}



/**
 * Reselecting an item pops that host's controller back to its start destination, keeping the start
 * destination itself. Nothing happens if it is already there or has no destination.
 */
private fun BottomNavigationView.setupItemReselected(
    graphIdToTagMap: SparseArray<String>,
    fragmentManager: FragmentManager
) {
    setOnNavigationItemReselectedListener { item ->
        val newlySelectedItemTag = graphIdToTagMap[item.itemId]
        val selectedFragment =
            fragmentManager.findFragmentByTag(newlySelectedItemTag) as NavHostFragment
        val navController = selectedFragment.navController
        // Pop the back stack to the start destination of the current navController graph
        if(navController.currentDestination!=null){
            if (navController.currentDestination!!.id !=  navController.graph.startDestination ) {
                navController.popBackStack(navController.graph.startDestination, false)
            }


        }
    }
}

/**
 * For example, index 2 gives "bottomNavigation#2". Tags depend only on position, so fragments
 * restored after recreation are found again.
 */
fun getFragmentTag(index: Int) = "bottomNavigation#$index"

/**
 * Scans the entries by name and returns false on an empty stack.
 */
private fun FragmentManager.isOnBackStack(backStackName: String): Boolean {
    val backStackCount = backStackEntryCount
    for (index in 0 until backStackCount) {
        if (getBackStackEntryAt(index).name == backStackName) {
            return true
        }
    }
    return false
}

/**
 * Returns the fragment the FragmentManager already holds under this tag, or else adds a new one.
 */
private fun obtainNavHostFragment(
    fragmentManager: FragmentManager,
    fragmentTag: String,
    navGraphId: Int,
    containerId: Int
): NavHostFragment {
    // If the Nav Host fragment exists, return it
    val existingFragment = fragmentManager.findFragmentByTag(fragmentTag) as NavHostFragment?
    existingFragment?.let { return it }

    // Otherwise, create it and return it.
    val navHostFragment = NavHostFragment()
    // A graph id of 0 leaves the arguments unset, so no graph is supplied this way.
    if (navGraphId != 0) {
        navHostFragment.arguments = Bundle().apply {
            putInt("android-support-nav:fragment:graphId", navGraphId)
        }
    }
    fragmentManager.beginTransaction().apply {
        add(containerId, navHostFragment, fragmentTag)
        // commitNow makes the host's NavController and graph usable as soon as this call returns.
        commitNow()
    }
    return navHostFragment
}

private fun detachNavHostFragment(
    fragmentManager: FragmentManager,
    navHostFragment: NavHostFragment
) {
    fragmentManager.beginTransaction().apply {
        detach(navHostFragment)
        commitNow()
    }
}

/**
 * Marking a host as the primary navigation fragment lets the system back press go to its
 * controller.
 */
private fun attachNavHostFragment(
    fragmentManager: FragmentManager,
    navHostFragment: NavHostFragment,
    isPrimaryNavFragment: Boolean
) {
    fragmentManager.beginTransaction().apply {
        attach(navHostFragment)
        if(isPrimaryNavFragment){
            setPrimaryNavigationFragment(navHostFragment)
        }
        commitNow()
    }
}
